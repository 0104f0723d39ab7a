/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * A map of 8x8 tiles: 0 transparent, 1 a plain light tile, 3 and up the masked pattern tiles
 * 0, 1, 2... of tilePixels and tileMask. It covers the target from map pixel (x, y) on.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public class TiledBackground extends GraphicObject {
    private final byte[] tilePixels, tileMask, map;
    private final int widthInTiles, heightInTiles;
    private int mapX, mapY;

    public TiledBackground(byte[] tilePixels, byte[] tileMask, byte[] map, int widthInTiles,
                           int heightInTiles) {
        this.tilePixels = tilePixels;
        this.tileMask = tileMask;
        this.map = map;
        this.widthInTiles = widthInTiles;
        this.heightInTiles = heightInTiles;
    }

    public void setPositionInMap(int x, int y) {
        mapX = x;
        mapY = y;
    }

    void paint(Graphics g, int left, int top, int width, int height) {
        for (int row = mapY >> 3; row < heightInTiles && row * 8 - mapY < height; row++) {
            for (int col = mapX >> 3; col < widthInTiles && col * 8 - mapX < width; col++) {
                int tile = map[row * widthInTiles + col] & 0xFF;
                int sx = left + col * 8 - mapX, sy = top + row * 8 - mapY;
                if (tile == 1) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(sx, sy, 8, 8);
                } else if (tile >= 3) {
                    drawBits(g, tilePixels, (tile - 3) * 8, tileMask, (tile - 3) * 8, 8, 8, sx, sy);
                }
            }
        }
    }
}
