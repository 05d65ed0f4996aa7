/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, with only the members
 * the game calls. drawImage hands on to MIDP 2.0 Graphics.drawRegion: manipulation 0x2000 flips
 * horizontally, 0x4000 vertically, and 270 rotates the image a quarter turn clockwise before the
 * flips, as drawSprite and drawTile expect. drawPixels draws ARGB 4444 pixels (format 4444, alpha in
 * the top four bits) through drawRGB, cut to the clip like any other drawing.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipX = (manipulation & 0x2000) != 0;
        boolean flipY = (manipulation & 0x4000) != 0;
        int transform;
        if ((manipulation & 0x1fff) == 270) {
            // A quarter turn clockwise followed by a horizontal flip is a transpose
            // (TRANS_MIRROR_ROT270); both flips after the turn give TRANS_ROT270.
            if (flipX) {
                transform = flipY ? Sprite.TRANS_ROT270 : Sprite.TRANS_MIRROR_ROT270;
            } else {
                transform = flipY ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            }
        } else if (flipX) {
            transform = flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        } else {
            transform = flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int w = right - left;
        int[] argb = new int[w * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                int p = pixels[offset + (row - y) * scanlength + (col - x)];
                // Each 4-bit channel n becomes the 8-bit value n * 17, so 0xF becomes 0xFF.
                int alpha = transparency ? p >> 12 & 15 : 15;
                argb[(row - top) * w + col - left] = alpha * 0x11000000 | (p >> 8 & 15) * 0x110000
                        | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        graphics.drawRGB(argb, 0, w, left, top, w, bottom - top, true);
    }
}
