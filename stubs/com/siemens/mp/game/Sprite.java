/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * A masked 1-bit sprite of several frames, laid one after another in pixels and mask.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public class Sprite extends GraphicObject {
    private final byte[] pixels, mask;
    private final int pixelOffset, maskOffset, width, height;
    private int frame, x, y;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask,
                  int maskOffset, int frames) {
        this.pixels = pixels;
        this.pixelOffset = pixelOffset;
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.maskOffset = maskOffset;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void paint(Graphics g, int left, int top, int targetWidth, int targetHeight) {
        int size = width * height / 8;
        drawBits(g, pixels, pixelOffset + frame * size, mask, maskOffset + frame * size,
            width, height, left + x, top + y);
    }
}
