/*
 * Exercises the hiscore table and its saving: tests reach the hiscore screen from the menu or a
 * finished game, call the dialog's methods by reflection, and restart the MIDlet with start(false)
 * to see what the record store DataHS2002 kept.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

public class HiscoreTest {
    /**
     * Returns the screen's text lines after waiting until its player field is set.
     */
    static String[] hiscoreLines() throws Exception {
        toMenu();
        pick("Hiscores");
        waitFor("hiscores", () -> screen().equals("HiscoreScreen") && get(current(), "player") != null);
        return (String[]) get(current(), "lines");
    }

    @Test
    public void menuOpensTheHiscoreScreenAndBackReturns() throws Exception {
        start(true);
        assertEquals("No hiscores yet", hiscoreLines()[1]);
        assertEquals(1, commands().size());
        command("Back");
        waitForMenu("New game");
    }

    /**
     * The name "A-b" is turned down with an alert and the box comes back; "Ann" is kept across a
     * restart, shown as name, best, "TOP 1" and the first table row, and once registered the
     * screen offers only one command.
     */
    @Test
    public void aNewBestIsRegisteredUnderANameOfThreeOrMoreAndKept() throws Exception {
        start(true);
        toMenu();
        endGame(150);
        int best = (Integer) get(get(midlet, "dialog"), "level");
        command("OK");
        waitFor("name box", () -> screen().equals("TextBox"));
        assertEquals("Your name", ((TextBox) current()).getTitle());
        ((TextBox) current()).setString("A-b");
        command("Submit");
        waitFor("too short", () -> screen().equals("Alert"));
        assertTrue(((Alert) current()).getString().startsWith("The name is too short"));
        command("OK");
        waitFor("name box", () -> screen().equals("TextBox"));
        ((TextBox) current()).setString("Ann");
        command("Submit");
        waitForMenu("New game");
        start(false);
        String[] lines = hiscoreLines();
        assertEquals(Arrays.asList("Ann", "Best: " + best, "TOP 1", "1", "Ann", "" + best),
            Arrays.asList(lines).subList(0, 6));
        assertEquals("no OK once registered", 1, commands().size());
    }

    /**
     * Five entries fill the table in descending order; 5 is below the lowest and addEntry answers
     * false, while 35 goes in between 40 and 30 and pushes 10 out.
     */
    @Test
    public void theTableKeepsFiveEntriesInScoreOrder() throws Exception {
        start(true);
        Object dialog = get(midlet, "dialog");
        for (int score : new int[] {50, 10, 30, 40, 20}) {
            assertEquals(true, call(dialog, "addEntry", score, "p" + score));
        }
        assertEquals(false, call(dialog, "addEntry", 5, "low"));
        assertEquals(true, call(dialog, "addEntry", 35, "mid"));
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, (int[]) get(dialog, "entryValues"));
        assertArrayEquals(new String[] {"p50", "p40", "mid", "p30", "p20"}, (String[]) get(dialog, "entryKeys"));
    }

    /**
     * The record must not hold the IMEI text; after a restart the first flag, code, top score and
     * remaining count come back, but a different IMEI clears the flag while the table stays.
     */
    @Test
    public void savedStateSurvivesARestartAndAnotherImeiClearsTheUnlockFlags() throws Exception {
        start(true);
        Object dialog = get(midlet, "dialog");
        call(dialog, "addEntry", 70, "Bob");
        set(dialog, "code", "Bob");
        call(midlet, "unlockSlot", 0);
        call(midlet, "putSetting", "hs", "7", true);
        RecordStore store = RecordStore.openRecordStore("DataHS2002", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        assertFalse(new String(record, "ISO-8859-1").contains("350000123456789"));
        start(false);
        dialog = get(midlet, "dialog");
        assertEquals(1, ((byte[]) get(midlet, "flags"))[0]);
        assertEquals("Bob", get(dialog, "code"));
        assertEquals(70, ((int[]) get(dialog, "entryValues"))[0]);
        assertEquals(7, get(midlet, "remaining"));
        stop();
        MIDletSystemProperties.setProperty("com.siemens.IMEI", "350000999999999");
        try {
            start(false);
        } finally {
            // The IMEI is set back even if the start fails, so later tests see the usual phone.
            MIDletSystemProperties.setProperty("com.siemens.IMEI", "350000123456789");
        }
        assertEquals(0, ((byte[]) get(midlet, "flags"))[0]);
        assertEquals("Bob", ((String[]) get(get(midlet, "dialog"), "entryKeys"))[0]);
    }

    /**
     * After a start over a three-byte record the store must hold exactly one record.
     */
    @Test
    public void aTruncatedRecordIsReplacedByANewOne() throws Exception {
        start(true);
        stop();
        RecordStore.deleteRecordStore("DataHS2002");
        RecordStore store = RecordStore.openRecordStore("DataHS2002", true);
        store.addRecord(new byte[3], 0, 3);
        store.closeRecordStore();
        start(false);
        store = RecordStore.openRecordStore("DataHS2002", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
