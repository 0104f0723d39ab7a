/*
 * Draws a carousel of command icons over a menu background, with an animated cursor and the
 * selected command's label, on a thread that ticks every 50 ms. Keys move the selection and set
 * scrollDir to plus or minus 4. The thread counts it back to zero while select() repositions icons
 * through frameOffsets, which gives a short slide. Fire or 5 passes the selected command to the
 * midlet. Images load at the start of run(). stop() ends the loop and frees the buffer, and the
 * sprites too after requestRelease().
 */
package app.midlet.core;

import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.ResourceReader;

public class MenuCarousel extends Canvas implements Runnable {
    /**
     * X positions by step. Icons sit four steps apart and scrollDir picks the steps in between
     * during a slide; 32 entries let the index wrap with & 0x1f.
     */
    final int frameOffsets[] = {
        -18, -17, -16, -15, -13, -10, -7, -4,
        0, 3, 8, 13, 19, 24, 30, 36,
        42, 47, 53, 59, 64, 70, 75, 80,
        84, 88, 91, 94, 97, 99, 100, 101};
    BaseMidlet game;

    Image buffer;
    Image background;
    GraphicObjectManager objects;
    Sprite icons[];
    Sprite cursor;
    Font font;

    Thread thread;
    int width, height;
    int cursorY;
    int selected;
    int scrollDir;
    int progress;

    int count;
    Command commands[];
    String label;

    public MenuCarousel(BaseMidlet midlet, Command commands[]) {
        game = midlet;
        width = getWidth();
        height = getHeight();
        // Distance of the icon row from the bottom, 8 pixels more per full 80 pixels of height:
        // height 80 gives 41.
        cursorY = 33 + (height / 80) * 8;

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.commands = commands;
        count = commands.length;
    }

    public void setCommand(int i, Command command) {
        commands[i] = command;
        if (icons != null) {
            // Each command's priority picks its icon frame.
            icons[i].setFrame(command.getPriority());
        }
        // Reselecting refreshes the label from the replaced command.
        select(selected);
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        thread = null;
    }

    public void loadImages() {
        background = game.getFrameImage(this, "/img/menu.raw");
        // Sprites are built only once. After a release without a request they survive and are
        // reused here.
        if (objects == null) {
            try {
                objects = new GraphicObjectManager();
                byte iconPixels[] = ResourceReader.loadRaw(this, "/img/icons.raw");
                byte iconMask[] = ResourceReader.loadRaw(this, "/img/icons_mask.raw");
                icons = new Sprite[count];
                for (int i = 0; i < count; i++) {
                    // Each 16x16 frame takes 32 bytes, so the frame count is the file length
                    // divided by 32. The 128-byte cursor files give 4 frames.
                    icons[i] = new Sprite(iconPixels, 0, 16, 16, iconMask, 0,
                        iconPixels.length / 32);
                    icons[i].setFrame(commands[i].getPriority());
                    objects.addObject(icons[i]);
                }

                byte cursorPixels[] = ResourceReader.loadRawSized(this,
                    "/img/cursor.raw", 128);
                byte cursorMask[] = ResourceReader.loadRawSized(this,
                    "/img/cursor_mask.raw", 128);
                cursor = new Sprite(cursorPixels, 0, 16, 16, cursorMask, 0, 4);
                cursor.setPosition(width / 2 - 8, height - cursorY);
                objects.addObject(cursor);
            } catch (Exception ee) {
                System.out.println("ERROR loading images: " + ee);
            }
        }
        progress = 0;
        select(0);
        game.loadSettings();
        // paint() draws once buffer is set, so it is set after all it draws, the label included.
        buffer = game.getScreenBuffer(this);
    }

    public void setProgress(int value) {
        progress = value;
        repaint();
    }

    boolean releaseRequested = false;

    public void requestRelease() {
        releaseRequested = true;
    }

    public final void run() {
        loadImages();
        int tick = 0;
        while (thread == Thread.currentThread()) {
            // The cursor cycles its 4 frames, one step every two ticks (100 ms).
            cursor.setFrame((tick / 2) % 4);
            // scrollDir moves one step toward zero per tick, so a slide from 4 ends after four
            // ticks, 200 ms.
            if (scrollDir < 0) {
                scrollDir++;
            } else if (scrollDir > 0) {
                scrollDir--;
            }
            select(selected);
            repaint();
            tick++;
            try {
                Thread.sleep(50L);
            } catch (Exception exception) {
            }
        }
        // Images are freed only after the loop exits, unless start() has begun a new thread
        // meanwhile; the rest only if requested.
        if (thread == null) {
            releaseResources();
        }
    }

    synchronized void releaseResources() {
        buffer = null;
        // Without a release request only the buffer is dropped, so loadImages can reuse the
        // sprites.
        if (releaseRequested) {
            background = null;
            objects = null;
            cursor = null;
            icons = null;
        }
        System.gc();
    }

    synchronized void select(int i) {
        // Wraps both ways: with 6 commands, -1 gives 5 and 6 gives 0.
        selected = (i + count) % count;
        label = commands[selected].getLabel();

        if (icons == null) {
            return;
        }
        for (int j = 0; j < count; j++) {
            // k places icon j relative to the selection, with the selected icon at 4. With count
            // 10 and selected 0, icon 9 gets k 3 and is shown, while icon 5 gets k 9 and is
            // hidden.
            int k = (j - selected + 4 + count) % count;
            if (k < 0 || k > 7) {
                icons[j].setVisible(false);
                continue;
            }
            icons[j].setVisible(true);
            icons[j].setPosition(
                frameOffsets[16 + (k - 4) * 4 + scrollDir & 0x1f],
                height - cursorY);
        }
    }

    public final synchronized void paint(Graphics graphics) {
        // Until loadImages sets buffer, only the progress bar can draw.
        if (buffer != null) {
            Graphics g = buffer.getGraphics();
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            objects.paint(buffer, 0, 0);
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawString(label, width / 2, height - 1, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (progress > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, height - 10, width, 10);
            graphics.setColor(0xffffff);
            // Bar width scales with progress as a percent: width 100 and progress 50 give 48
            // pixels.
            graphics.fillRect(2, height - 8, (width - 4) * progress / 100, 5);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Keys are ignored while no menu thread is running.
        if (thread == null) {
            return;
        }

        // Key -12 sends the last command in the array.
        if (keyCode == -12) {
            game.commandAction(commands[count - 1], this);
        }

        int action = getGameAction(keyCode);
        // Down, right, 6 and 8 move forward; up, left, 4 and 2 move back.
        if (action == Canvas.DOWN || keyCode == '6' || action == Canvas.RIGHT
            || keyCode == '8') {
            scrollDir = 4;
            select(selected + 1);
        } else if (action == Canvas.UP || keyCode == '4' || action == Canvas.LEFT
            || keyCode == '2') {
            scrollDir = -4;
            select(selected - 1);
        } else if (action == Canvas.FIRE || action == Canvas.GAME_C
            || keyCode == '5') {
            game.commandAction(commands[selected], this);
        }
    }
}
