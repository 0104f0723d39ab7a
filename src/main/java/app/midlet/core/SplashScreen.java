/*
 * Runs a splash sequence on its own thread. Queued images are shown one after another, each swept
 * by a scrolling band of tiles over the image. Once a command is set, it is sent to the midlet
 * after five seconds or on any key. start() builds the tile map once, then queues vendor, logo and
 * title on the first showing, or later loads only the title. When the thread stops without a
 * replacement, run() drops the tile data and images.
 */
package app.midlet.core;

import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.TiledBackground;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {
    /**
     * Forty mask bytes, the same size as tilePixels.
     */
    final byte tileMask[] = {
        -1, -1, -1, -25, -25, -1, -1, -1, -1, -1, -25, -61, -61, -25, -1, -1, -1, -25, -61, -127,
        -127, -61, -25, -1, -25, -127, -127, 0, 0, -127, -127, -25, -127, 0, 0, 0,
        0, 0, 0, -127};
    BaseMidlet game;

    Command command = null;
    Image buffer, titleImage;
    GraphicObjectManager objects;
    TiledBackground background;
    String text;
    Vector imageQueue;
    Thread thread;

    boolean showTitle = true;
    byte mapData[], tilePixels[];
    /**
     * -1 means no sweep is running; showImage sets 0 to begin one.
     */
    int scrollPos = -1;
    int mapWidth, mapRows;
    int screenWidth, screenHeight;

    public SplashScreen(BaseMidlet game) {
        this.game = game;
        imageQueue = new Vector();
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void showImage(String text) {
        titleImage = null;
        this.text = text;
        System.gc();
        titleImage = game.getFrameImage(this, text);
        // If the image fails to load, scrollPos stays as it was and no new sweep starts.
        if (titleImage == null) {
            return;
        }
        scrollPos = 0;
    }

    public void queueImage(String text) {
        imageQueue.addElement(text);
    }

    public void start() {
        if (objects == null) {
            // Rounded up to a multiple of 8 pixels, so 101 becomes 104.
            screenWidth = getWidth() + 7 & ~7;
            screenHeight = getHeight() + 7 & ~7;
            objects = new GraphicObjectManager();

            // The map is seven screens of 8-pixel columns plus 8 more: a 104-pixel screen gives 13
            // * 7 + 8 = 99 columns.
            mapWidth = (screenWidth / 8) * 7 + 8;
            mapRows = screenHeight / 8;
            tilePixels = new byte[40];
            mapData = new byte[mapWidth * mapRows];
            for (int k = 0; k < mapRows; k++) {
                for (int l = 0; l < mapWidth; l++) {
                    // diagonal grows by one every two columns and shifts one per row, giving a
                    // band: tile 1 at each side, edge tiles 3 to 7 entering, 0 inside, and
                    // descending tiles leaving.
                    int diagonal = (l - screenWidth / 8) / 2 - k;
                    if (diagonal < 0) {
                        mapData[k * mapWidth + l] = 1;
                    } else if (diagonal < 5) {
                        mapData[k * mapWidth + l] = (byte) (3 + diagonal);
                    } else if (diagonal <= 8 + screenWidth / 8) {
                        mapData[k * mapWidth + l] = 0;
                    } else if (diagonal < 14 + screenWidth / 8) {
                        mapData[k * mapWidth + l] = (byte) (16 + screenWidth /
                            8 - diagonal);
                    } else {
                        mapData[k * mapWidth + l] = 1;
                    }
                }

            }
            background = new TiledBackground(tilePixels, tileMask, mapData, mapWidth,
                mapRows);
            objects.addObject(background);
        }
        // Set after objects is built: paint() draws objects once buffer is set.
        buffer = game.getScreenBuffer(this);

        if (showTitle) {
            queueImage("/img/vendor.raw");
            queueImage("/img/logo.raw");
            queueImage("/img/title.raw");
        } else {
            titleImage = game.getFrameImage(this,
                "/img/title.raw");
        }
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        thread = null;
    }

    public void run() {
        Light.setLightOn();
        while (thread == Thread.currentThread()) {
            // The sweep runs to three screens of columns when no image is left in the queue,
            // otherwise to the map width less one screen. With 13 columns that is 39 or 86.
            if (scrollPos > -1 && scrollPos < (imageQueue.size() == 0 ? (screenWidth / 8) * 3 : mapWidth - screenWidth / 8)) {
                if (scrollPos < (screenWidth / 8) * 3 + 3) {
                    background.setPositionInMap(scrollPos * 8, 0);
                } else if (scrollPos > (screenWidth / 8) * 3 + 3) {
                    background.setPositionInMap(scrollPos * 8, 0);
                } else {
                    // At exactly three screens plus 3 (42 with 13 columns) the band holds for two
                    // seconds. Only non-final images reach it, since the final sweep stops at 39.
                    pause(2000);
                }
                scrollPos++;
            } else if (imageQueue.size() > 0) {
                // Images are taken in queue order, and the midlet is told once the last one is
                // taken.
                showImage((String) imageQueue.elementAt(0));
                imageQueue.removeElementAt(0);
                if (imageQueue.isEmpty()) {
                    game.onScreenEntered(this);
                }
            } else if (thread == Thread.currentThread() && command != null) {
                pause(5000);
                if (thread == Thread.currentThread()) {
                    game.commandAction(command, this);
                }
            } else {
                // With no sweep, queue or command left, the tiles are hidden and later starts load
                // only the title.
                showTitle = false;
            }

            repaint();
            // Waits for the paint to finish before the next step.
            serviceRepaints();
            pause(30);
        }

        // A thread that start() has begun meanwhile keeps using all that is dropped below.
        if (thread != null) {
            return;
        }
        // Cleared first, so paint() no longer draws objects once they are dropped.
        showTitle = false;
        buffer = null;
        background = null;
        objects = null;
        mapData = null;
        titleImage = null;
        tilePixels = null;
        System.gc();
    }

    public void paint(Graphics graphics) {
        if (buffer != null) {
            if (titleImage != null) {
                Graphics g = buffer.getGraphics();
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (showTitle) {
                objects.paint(buffer, 0, 0);
            }
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    void pause(int d) {
        try {
            Thread.sleep(d);
        } catch (Exception exception) {
        }
    }

    /**
     * Any key sends the set command at once, skipping the wait.
     */
    public void keyPressed(int keyCode) {
        if (command != null) {
            game.commandAction(command, this);
        }
    }
}
