/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * Base of the objects a GraphicObjectManager draws; draws 1-bit bitmaps on lcdui images.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicObject {
    boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    abstract void paint(Graphics g, int x, int y, int width, int height);

    /**
     * Draws width x height pixels, one bit each, rows of width/8 bytes, high bit first; a set
     * bit is dark, a clear one light. With a mask, only pixels whose mask bit is set are drawn.
     */
    static void drawBits(Graphics g, byte[] pixels, int offset, byte[] mask, int maskOffset,
                         int width, int height, int x, int y) {
        int rowBytes = width / 8;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int bit = 0x80 >> (col & 7);
                int index = row * rowBytes + (col >> 3);
                if (mask != null && (mask[maskOffset + index] & bit) == 0) {
                    continue;
                }
                g.setColor((pixels[offset + index] & bit) != 0 ? 0x000000 : 0xFFFFFF);
                g.fillRect(x + col, y + row, 1, 1);
            }
        }
    }
}
