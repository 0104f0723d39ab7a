/*
 * Reads images and melodies for the platform's game API. Raw image files are read row by row into
 * an ExtendedImage that can be unwrapped to a plain Image, and note tables become a Melody through
 * MelodyComposer.
 */
package app.midlet.core;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
    /**
     * Returns false only when the resource is missing. A read error is printed and still returns
     * true, leaving the rows not yet read as they were.
     */
    public static boolean readRawInto(Object obj, ExtendedImage img, String filename, int width, int height) {

        InputStream in = obj.getClass().getResourceAsStream(filename);
        if (in == null) {
            return false;
        }

        // One row of width / 8 bytes, so a 96-pixel width reads 12 bytes per row.
        byte[] rowBuffer = new byte[width / 8];
        try {
            DataInputStream rows = new DataInputStream(in);

            for (int y = 0; y < height; y++) {
                // A stream that ends early stops the rows here, through the catch below.
                rows.readFully(rowBuffer);
                img.setPixels(rowBuffer, 0, y, width, 1);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("loadRAW (" + filename + "):" + e);
        }

        rowBuffer = null;
        return true;
    }

    public static ExtendedImage loadRawImage(Object obj, String filename, int width, int height) {
        ExtendedImage img = new ExtendedImage(Image.createImage(width,
            height));
        if (readRawInto(obj, img, filename, width, height)) {
            return img;
        }
        // A missing resource yields null rather than an empty image.
        return null;
    }

    public static Image loadImage(Object obj, String file, int width, int height) {
        ExtendedImage imgSrc = loadRawImage(obj, file, width, height);
        if (imgSrc != null) {
            return imgSrc.getImage();
        }
        return null;
    }

    /**
     * Each notes row holds a note and its length, as appendNote takes them. Any composer error
     * returns null, so callers must expect a missing melody.
     */
    public static Melody buildMelody(int[][] notes, int bpm) {
        MelodyComposer melodyComposer = new MelodyComposer();
        melodyComposer.setBPM(bpm);
        try {
            for (int j = 0; j < notes.length; j++) {
                melodyComposer.appendNote(notes[j][0], notes[j][1]);
            }
            return melodyComposer.getMelody();
        } catch (Exception exception) {
            return null;
        }
    }
}
