/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * Wraps a mutable lcdui image and writes 1-bit pixel rows into it.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

public class ExtendedImage {
    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
        GraphicObject.drawBits(image.getGraphics(), pixels, 0, null, 0, width, height, x, y);
    }
}
