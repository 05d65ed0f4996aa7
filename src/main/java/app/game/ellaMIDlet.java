/*
 * Creates one BattleCanvas, shows it and runs it on its own thread. destroyApp asks the canvas to
 * exit before notifying the platform.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ellaMIDlet extends MIDlet {
    public static ellaMIDlet instance = null;
    private static BattleCanvas canvas = null;

    public ellaMIDlet() {
        instance = this;
        // The static check keeps a second construction from starting another canvas or thread.
        if (canvas == null) {
            canvas = new BattleCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            Thread t = new Thread(canvas);
            t.start();
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.requestExit();
        notifyDestroyed();
    }
}
