/*
 * Checks the menu carousel: keys scroll it and wrap at both ends, and the sound, vibration and
 * music items flip and are saved across a restart.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    static String label() throws Exception {
        return (String) get(current(), "label");
    }

    static void press(int key, String label) throws Exception {
        key(key);
        waitFor(label, () -> label.equals(label()));
    }

    @Test
    public void arrowsAndDigitsScrollWithWrapAroundAndTheEndKeyExits() throws Exception {
        start(true);
        Object menu = toMenu();
        Image shot = Image.createImage(101, 80);
        // Painted into a 101 by 80 image, the pixel at 5,5 must be dark and the one at 50,47
        // light.
        call(menu, "paint", shot.getGraphics());
        int[] rgb = new int[2];
        shot.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        shot.getRGB(rgb, 1, 1, 50, 47, 1, 1);
        assertTrue((rgb[0] & 0xFF) < 0x40);
        assertTrue((rgb[1] & 0xFF) > 0xC0);
        String[] labels = {"New game", "Hiscores", "Help", "Sound off", "Vibration off", "Music off", "About", "Exit", "New game"};
        for (int i = 1; i < labels.length; i++) {
            press(RIGHT, labels[i]);
        }
        press(LEFT, "Exit");
        // The digit keys act like arrows: 6 and 8 move right, 4 and 2 move left.
        press('6', "New game");
        press('4', "Exit");
        press('2', "About");
        press('8', "Exit");
        key(END);
        waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void settingsFlipSilenceTheGameAndAreRestored() throws Exception {
        start(true);
        toMenu();
        for (String setting : new String[] {"Sound", "Vibration", "Music"}) {
            pick(setting + " off");
            waitFor(setting, () -> (setting + " on").equals(label()));
        }
        Object stage = newGame();
        printed.clear();
        set(stage, "dropDelay", 50L);
        Thread.sleep(500);
        // With sound off, fast drops for half a second must print no tone.
        assertFalse(printed.toString().contains("Sound:"));
        // The restart keeps the saved settings; scrollTo only moves right, so Sound is reached by
        // wrapping past Music.
        start(false);
        toMenu();
        scrollTo("Vibration on");
        scrollTo("Music on");
        pick("Sound on");
        waitFor("sound", () -> "Sound off".equals(label()));
        stage = newGame();
        set(stage, "dropDelay", 50L);
        waitFor("tone", () -> printed.toString().contains("Sound: tone 30 Hz for 50 ms"));
    }
}
