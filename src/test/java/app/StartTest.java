package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.util.Locale;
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
    @Test
    public void startsInEnglishOrGermanByLocale() throws Exception {
        start(true);
        assertEquals(39, ((Vector<?>) get(midlet, "strings")).size());
        assertEquals("New game", get(toMenu(), "label"));
        Locale.setDefault(Locale.GERMAN);
        try {
            start(true);
            assertEquals(39, ((Vector<?>) get(midlet, "strings")).size());
            assertEquals("Neues Spiel", get(toMenu(), "label"));
        } finally {
            Locale.setDefault(Locale.ENGLISH);
        }
    }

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
        assertTrue(errorOn("microedition.platform", "Nokia3310").startsWith("This version does not fit"));
        assertTrue(errorOn("com.siemens.IMEI", null).contains("firmware is too old"));
    }

    @Test
    public void splashShowsVendorLogoAndTitleThenTheMenu() throws Exception {
        start(true);
        waitFor("splash", () -> screen().equals("SplashScreen"));
        for (String image : new String[] {"vendor", "logo", "title"}) {
            waitFor(image, () -> ("/img/" + image + ".raw").equals(get(current(), "text")));
        }
        waitForMenu("New game");
    }

    /** Opens the form of a menu item, checks its title, leaves it with OK and returns its text. */
    static String formText(String item) throws Exception {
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
        assertEquals("111", call(midlet, "getSetting", "cfg"));
    }

    @Test
    public void pauseSavesTheSettingsAndResumeShowsTheMenuAgain() throws Exception {
        start(true);
        toMenu();
        pick("Sound off");
        newGame();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals("011", call(midlet, "getSetting", "cfg"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitForMenu("Continue");
    }

    @Test
    public void resourcesLoadFromTheJar() throws Exception {
        start(true);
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
