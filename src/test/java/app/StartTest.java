/*
 * Covers start-up and the menu's simple screens: the locale picks the strings, an unsuitable
 * platform or a missing IMEI gives an error form, the splash runs before the menu, and settings
 * are saved on exit and pause. Properties are set on MIDletSystemProperties before start and
 * restored or removed afterwards so each test begins on the same phone.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

import app.core.ResourceReader;
import app.midlet.core.ResourceLoader;

public class StartTest {
    /** Starts with the phone's locale set to the value and returns the first menu item. */
    static String firstItemIn(String locale) throws Exception {
        MIDletSystemProperties.setProperty("microedition.locale", locale);
        try {
            start(true);
            // Whatever the locale, 39 strings must be loaded.
            assertEquals(39, ((Vector<?>) get(midlet, "strings")).size());
            return (String) get(toMenu(), "label");
        } finally {
            ((Map<?, ?>) get(null, MIDletSystemProperties.class, "props")).remove("microedition.locale");
        }
    }

    @Test
    public void startsInEnglishOrGermanByLocale() throws Exception {
        assertEquals("New game", firstItemIn("en"));
        assertEquals("Neues Spiel", firstItemIn("de-DE"));
        // With no locale set, English is expected as the default.
        assertEquals("New game", firstItemIn(null));
    }

    /**
     * Sets a phone property, expects the Error form, ends the MIDlet with Exit and returns the
     * form's message.
     */
    static String errorOn(String property, String value) throws Exception {
        String old = System.getProperty(property);
        MIDletSystemProperties.setProperty(property, value);
        try {
            start(true);
            waitFor("error form", () -> screen().equals("Form"));
            Form form = (Form) current();
            assertEquals("Error", form.getTitle());
            command("Exit");
            waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
            return ((StringItem) form.get(0)).getText();
        } finally {
            MIDletSystemProperties.setProperty(property, old);
        }
    }

    @Test
    public void anotherPhoneGetsTheErrorFormAndExit() throws Exception {
        // A foreign platform name is refused as the wrong phone, and a missing IMEI as old
        // firmware.
        assertTrue(errorOn("microedition.platform", "Nokia3310").startsWith("This version does not fit"));
        assertTrue(errorOn("com.siemens.IMEI", null).contains("firmware is too old"));
    }

    @Test
    public void splashShowsVendorLogoAndTitleThenTheMenu() throws Exception {
        start(true);
        waitFor("splash", () -> screen().equals("SplashScreen"));
        // The splash shows the vendor image, the logo and the title in that order, then the menu.
        for (String image : new String[] {"vendor", "logo", "title"}) {
            waitFor(image, () -> ("/img/" + image + ".raw").equals(get(current(), "text")));
        }
        waitForMenu("New game");
    }

    /** Opens the form of a menu item, checks its title, leaves it with OK and returns its text. */
    static String formText(String item) throws Exception {
        // Each form is reached from a fresh start and left with OK, which must return to the menu
        // at "New game".
        start(true);
        toMenu();
        pick(item);
        waitFor(item, () -> screen().equals("Form"));
        Form form = (Form) current();
        assertEquals(item, form.getTitle());
        command("OK");
        waitForMenu("New game");
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void helpShowsTheHelpTextAndOkGoesBack() throws Exception {
        assertTrue(formText("Help").startsWith("Left and right (4, 6) move"));
    }

    @Test
    public void aboutShowsTheVersionAndOkGoesBack() throws Exception {
        assertTrue(formText("About").endsWith("Version: 1.1"));
    }

    @Test
    public void exitSavesTheSettingsAndEnds() throws Exception {
        start(true);
        toMenu();
        pick("Exit");
        waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        start(false);
        // A fresh start saves "111" for the settings on Exit.
        assertEquals("111", call(midlet, "getSetting", "cfg"));
    }

    @Test
    public void pauseSavesTheSettingsAndResumeShowsTheSameScreenAgain() throws Exception {
        start(true);
        toMenu();
        pick("Sound off");
        Object stage = newGame();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // With sound off the first digit of the saved settings reads 0.
        assertEquals("011", call(midlet, "getSetting", "cfg"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Resume must show the same stage with its loop running again.
        waitFor("game", () -> current() == stage && get(stage, "loopThread") != null);
        key(END);
        waitForMenu("Continue");
        pick("Hiscores");
        waitFor("hiscores", () -> screen().equals("HiscoreScreen"));
        // Pausing and resuming on the hiscore screen must come back to it, and Back still leads to
        // the menu with "Continue".
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("hiscores", () -> screen().equals("HiscoreScreen"));
        command("Back");
        waitForMenu("Continue");
    }

    @Test
    public void resourcesLoadFromTheJar() throws Exception {
        start(true);
        // Raw resources load at their stored size, at a requested size, or as null when missing;
        // the menu image is 104 by 80 with a black bottom-right pixel.
        assertEquals(1040, ResourceReader.loadRaw(this, "/img/title.raw").length);
        assertEquals(128, ResourceReader.loadRawSized(this, "/img/cursor.raw", 128).length);
        assertNull(ResourceReader.loadRaw(this, "/img/none.raw"));
        Image menu = ResourceLoader.loadImage(this, "/img/menu.raw", 104, 80);
        int[] pixel = new int[1];
        menu.getRGB(pixel, 0, 1, 103, 79, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        assertNull(ResourceLoader.loadImage(this, "/img/none.raw", 104, 80));
        assertNotNull(ResourceLoader.buildMelody(new int[][] {{24, 2}, {28, 1}}, 1024));
    }
}
