package app;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/** Runs app.crystal.MainMidlet in MicroEmulator on the SL45i stand-in and acts as its user. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, END = -12;
    public static final Vector<String> printed = new Vector<String>();
    static Common emulator;
    public static MIDlet midlet;

    /** Starts the MIDlet as the emulator does, on an empty record store when fresh is set. */
    public static MIDlet start(boolean fresh) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (emulator == null) {
            Logger.addAppender(e -> printed.add(e.getMessage()));
            Headless.main(new String[] {"--device", "sl45i/device.xml", "app.crystal.MainMidlet"});
            emulator = (Common) get(null, Common.class, "instance");
        } else {
            stop();
            if (fresh) {
                RecordStore.deleteRecordStore("DataHS2002");
            }
            emulator.initMIDlet(true);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Skips the splash with a key and waits until the menu has loaded its images. */
    public static Object toMenu() throws Exception {
        waitFor("splash", () -> screen().equals("SplashScreen") && (Integer) get(current(), "scrollPos") > 0);
        key(FIRE);
        waitFor("menu", () -> screen().equals("MenuCarousel") && get(current(), "cursor") != null);
        Thread.sleep(200);
        return current();
    }

    /** Waits until the menu runs again with the given first item selected. */
    public static void waitForMenu(String firstItem) throws Exception {
        waitFor("menu", () -> screen().equals("MenuCarousel") && get(current(), "thread") != null
            && firstItem.equals(get(current(), "label")));
    }

    /** Scrolls the menu right to the item with the label. */
    public static void scrollTo(String label) throws Exception {
        waitFor(label, () -> {
            if (label.equals(get(current(), "label"))) return true;
            key(RIGHT);
            Thread.sleep(50);
            return false;
        });
    }

    /** Scrolls the menu right to the item with the label and fires it. */
    public static void pick(String label) throws Exception {
        scrollTo(label);
        key(FIRE);
    }

    /** Starts a new game from the menu and waits for its first piece. */
    public static Object newGame() throws Exception {
        pick("New game");
        waitFor("game", () -> screen().equals("GameCanvas") && get(current(), "needNewPiece").equals(false));
        return current();
    }

    /** Plays a game with the given score until a blocked spawn ends it, then presses a key to leave it. */
    public static void playToTheEnd(int score) throws Exception {
        Object stage = newGame();
        set(stage, "score", score);
        waitFor("game over", () -> {
            key(DOWN);
            Thread.sleep(100);
            return get(stage, "gameOver").equals(true);
        });
        key(FIRE);
    }

    /** Plays a game with the given score to its end, then waits for the hiscore screen. */
    public static Object endGame(int score) throws Exception {
        playToTheEnd(score);
        waitFor("hiscores", () -> screen().equals("HiscoreScreen") && get(current(), "player") != null);
        return current();
    }

    /** Ends the MIDlet as the phone does when it is switched off. */
    public static void stop() throws Exception {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The simple class name of the screen shown, or "" before the first one. */
    public static String screen() {
        Displayable d = current();
        return d == null ? "" : d.getClass().getSimpleName();
    }

    public static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void key(int code) {
        DisplayAccess access = access();
        access.keyPressed(code);
        access.keyReleased(code);
    }

    public static Vector<?> commands() throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(current());
    }

    /** Runs the command of the current screen whose label is given. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        for (Object c : commands()) {
            if (((Command) c).getLabel().equals(label)) {
                access().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    public interface Check { boolean ok() throws Exception; }

    public static void waitFor(String what, Check check) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (check.ok()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    public static Object get(Object o, Class<?> c, String name) throws Exception {
        return field(c, name).get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
        throw new NoSuchMethodException(name);
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }
}
