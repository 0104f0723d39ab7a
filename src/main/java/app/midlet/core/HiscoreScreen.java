/*
 * Builds the high score text once per run() on its own thread, then repaints every 100 ms while
 * raising scrollOffset, so paint() draws the lines rising through a clipped window over the frame
 * image. run() fills the lines and paint() reads them back in the same order, so both must skip
 * the same optional lines. The register command ends the loop, after which the thread records the
 * level through the dialog and switches to the menu.
 */
package app.midlet.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.CodeDialog;

/**
 * Shows the high score table: rank, name and points of each entry. The text
 * scrolls up in a loop until the screen is left.
 */
public class HiscoreScreen extends Canvas implements Runnable, CommandListener {
    BaseMidlet game;

    Image buffer, hiscoresImage;
    Font smallFont, boldFont;

    Thread thread;

    CodeDialog player;
    /**
     * Texts in draw order: the code, then either the empty-table text, or the optional best line,
     * the TOP header and three lines per entry.
     */
    String[] lines;

    /**
     * scrollOffset grows by one per tick. maxScroll starts high and paint() lowers it to the text
     * height so the scroll can wrap.
     */
    int width, height, scrollOffset, maxScroll;
    Command registerCommand, backCommand;

    /**
     * Set by the register command so that run() performs the registration after its loop ends.
     */
    boolean registerRequested;

    public HiscoreScreen(BaseMidlet game) {
        this.game = game;

        width = getWidth();
        height = getHeight();

        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

        if (game.usesCommands()) {
            registerCommand = new Command(game.getText(19),
                Command.OK, 1);
            backCommand = new Command(game.getText(12), Command.BACK, 2);
            addCommand(backCommand);
            setCommandListener(this);
        }

        // 25 slots hold the code, best and TOP lines plus three per entry, so up to seven entries
        // fit (3 + 7 * 3 = 24).
        lines = new String[5 + 4 * 5];
    }

    public void start() {
        if (game.usesCommands()) {

            // Registering is offered only while the dialog is not fresh.
            if (!game.getDialog().fresh) {
                addCommand(registerCommand);
            } else {
                removeCommand(registerCommand);
            }
        }
        // A new thread replaces any older one, whose loop ends when it sees the field change.
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        // Clearing the field ends the run() loop at its next check, at most about 100 ms later.
        thread = null;
    }

    public void loadImages() {
        try {
            // A frame image that fails to load is ignored, and the buffer is still fetched.
            hiscoresImage = game.getFrameImage(this,
                "/img/hiscores.raw");
        } catch (Exception exception) {
        }
        buffer = game.getScreenBuffer(this);
    }

    public final void run() {
        int i = 0;

        scrollOffset = 0;
        maxScroll = 10000;
        player = game.getDialog();
        int numLines = 0;
        game.saveState();
        lines[numLines++] = String.valueOf(player.code);
        if (player.entryCount == 0) {
            lines[numLines++] = game.getText(29);
        } else {//show hiscore table
            int best = player.level;
            // The best-score line exists only for a positive best, and paint() skips it by the
            // same test, so both must keep this condition.
            if (best > 0) {
                lines[numLines++] = game.getText(30) + " " + best;
            }
            lines[numLines++] = "TOP " + player.entryCount;
            for (int j = 0; j < player.entryCount; j++) {
                lines[numLines++] = String.valueOf(j + 1);
                // Keys longer than 12 characters are cut to 10 plus two dots, so a 15-character
                // key shows as 12 characters.
                if (player.entryKeys[j].length() > 12) {
                    lines[numLines++] = player.entryKeys[j].substring(0, 10) + "..";
                } else {
                    lines[numLines++] = player.entryKeys[j];
                }
                lines[numLines++] = String.valueOf(player.entryValues[j]);
            }
        }
        // paint() draws once buffer is set, so the images load after player and lines are filled.
        loadImages();
        // Runs until stop() or the register command clears the thread field.
        for (; thread == Thread.currentThread(); i++) {
            Display display = Display.getDisplay(game);
            if (display.getCurrent() == this) {
                repaint();
            }
            // Wraps once the text has passed the screen plus its own height. With height 80 and
            // maxScroll 120, offsets run 0 to 200 and then restart at 0.
            if (scrollOffset < maxScroll + height) {
                scrollOffset++;
            } else {
                scrollOffset = 0;
            }
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }

        // Images are dropped when the loop ends, so paint() returns early afterwards, unless
        // start() has begun a new thread meanwhile.
        if (thread == null) {
            buffer = null;
            hiscoresImage = null;
        }
        // The registration happens here after the loop, so the scroll thread does the recording
        // and the menu switch.
        if (registerRequested) {
            registerRequested = false;
            removeCommand(registerCommand);
            game.getDialog().recordAndVerify(game.getDialog().level);
            game.switchState(BaseMidlet.STATE_MENU);
        }
    }

    public final void paint(Graphics graphics) {
        if (buffer == null) {
            return;
        }
        Graphics g = buffer.getGraphics();
        g.drawImage(hiscoresImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        int h = smallFont.getHeight();
        // Text starts at the bottom edge and rises one pixel per tick as scrollOffset grows.
        int y = height - scrollOffset;
        y += h;
        int i = 0;
        // The clip keeps text inside the frame, 14 pixels below the top and one pixel in from the
        // other edges.
        g.setClip(1, 14, width - 2, height - 15);
        g.setFont(boldFont);
        g.drawString(lines[i++], width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
        y += h;
        g.setFont(smallFont);
        if (player.entryCount == 0) {
            y += h;
            g.drawString(lines[i++], width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
        } else {
            if (player.level > 0) {
                g.drawString(lines[i++], width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
                y += h;
            }
            y += h;
            g.setFont(boldFont);
            g.drawString(lines[i++], width / 2, y, Graphics.HCENTER | Graphics.BASELINE);
            y += h;
            for (int j = 0; j < player.entryCount; j++) {
                // The rank is right-aligned to x 12 and the name starts at x 15. The points go on
                // the next row at the right edge.
                g.drawString(lines[i++], 12, y, Graphics.RIGHT | Graphics.BASELINE);
                g.setFont(smallFont);
                g.drawString(lines[i++], 15, y, Graphics.LEFT | Graphics.BASELINE);
                y += h;
                g.setFont(boldFont);
                g.drawString(lines[i++], width - 2, y, Graphics.RIGHT | Graphics.BASELINE);
                y += h;
            }
        }
        // remember the height of the text so the scrolling can wrap around
        if (y - (height - scrollOffset + h) < maxScroll) {
            maxScroll = y - (height - scrollOffset + h);
        }
        g.setClip(0, 0, width, height);
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int key) {
        // Without commands any key leaves the screen; with commands, keys do nothing here.
        if (!game.usesCommands()) {
            game.returnToLast();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Register only flags the request and stops the thread, and run() carries it out after its
        // loop.
        if (command == registerCommand) {
            registerRequested = true;
            thread = null;
        } else if (command == backCommand) {
            game.returnToLast();
        }
    }
}
