/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * Draws its visible objects onto an image in the order they were added.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicObjectManager {
    private final Vector objects = new Vector();

    public void addObject(GraphicObject object) {
        objects.addElement(object);
    }

    public void paint(Image target, int x, int y) {
        Graphics g = target.getGraphics();
        for (int i = 0; i < objects.size(); i++) {
            GraphicObject object = (GraphicObject) objects.elementAt(i);
            if (object.visible) {
                object.paint(g, x, y, target.getWidth(), target.getHeight());
            }
        }
    }
}
