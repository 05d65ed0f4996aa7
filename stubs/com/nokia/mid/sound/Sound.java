/*
 * Stand-in for the Nokia Sound API's Sound, the phone's speaker, which no registry serves. It keeps
 * the clip it was last given and whether it is playing; no tone is made.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] clip;
    private boolean playing;

    public Sound(int type, long length) {
    }

    public void init(byte[] data, int type) {
        clip = data;
    }

    public void play(int loop) {
        playing = clip != null;
    }

    public void stop() {
        playing = false;
    }
}
