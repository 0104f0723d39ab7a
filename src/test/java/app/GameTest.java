/*
 * Checks the falling-crystal game through the Phone helpers: some tests press keys and poll the
 * stage's fields, others stop the game loop, write a board by reflection and run the match rules
 * directly. The board is 60 cells, ten rows of six from the top, so the bottom row is cells 54 to
 * 59.
 */
package app;

import static app.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class GameTest {
    /**
     * A fresh game should show the menu load finished at 100, five crystal images and only the
     * three cells of the first piece, in column 2.
     */
    @Test
    public void newGameLoadsTheMediaAndShowsAnEmptyBoardWithAPiece() throws Exception {
        start(true);
        Object menu = toMenu();
        Object stage = newGame();
        assertEquals(100, get(menu, "progress"));
        assertEquals(5, ((Object[]) get(stage, "crystalImages")).length);
        int[] board = (int[]) get(stage, "board");
        int filled = 0;
        for (int i = 0; i < board.length; i++) {
            if (board[i] != 0) filled++;
        }
        assertEquals(3, filled);
        assertEquals(2, get(stage, "column"));
    }

    /**
     * Each key is awaited before the next, since the game loop applies it: UP turns colours
     * {a,b,c} into {b,c,a}, FIRE sets orientation 1, and DOWN drops the piece flat into columns 1
     * to 3 of the bottom row.
     */
    @Test
    public void keysMoveRotateCycleAndDropThePiece() throws Exception {
        start(true);
        toMenu();
        Object stage = newGame();
        key(LEFT);
        waitFor("left", () -> get(stage, "column").equals(1));
        key(RIGHT);
        waitFor("right", () -> get(stage, "column").equals(2));
        int[] c = ((int[]) get(stage, "currentColors")).clone();
        key(UP);
        waitFor("colours", () -> Arrays.equals(new int[] {c[1], c[2], c[0]}, (int[]) get(stage, "currentColors")));
        key(FIRE);
        waitFor("rotate", () -> get(stage, "orientation").equals(1));
        int[] next = ((int[]) get(stage, "nextColors")).clone();
        key(DOWN);
        waitFor("next piece", () -> get(stage, "row").equals(0) && Arrays.equals(next, (int[]) get(stage, "currentColors")));
        int[] board = (int[]) get(stage, "board");
        assertArrayEquals(new int[] {0, c[1], c[2], c[0], 0, 0}, Arrays.copyOfRange(board, 54, 60));
    }

    /** Stops the game loop and runs the match rules on a board of rows "......" from the top, 0 empty. */
    static Object resolve(String[] rows, int[][] piece, int level, int lines) throws Exception {
        start(true);
        toMenu();
        Object stage = newGame();
        // The loop must be gone before the board is overwritten, or it could move or drop the
        // piece while the cells are written.
        call(stage, "stop");
        waitFor("loop end", () -> get(stage, "loopThread") == null);
        int[] board = (int[]) get(stage, "board");
        Arrays.fill(board, 0);
        String all = String.join("", rows);
        for (int i = 0; i < all.length(); i++) {
            // Rows fill the board from its end, so the last string is the bottom row; two rows
            // start at cell 48.
            board[60 - all.length() + i] = all.charAt(i) - '0';
        }
        set(stage, "orientation", 1);
        set(stage, "pieceX", piece[0]);
        set(stage, "pieceY", piece[1]);
        set(stage, "level", level);
        set(stage, "linesCleared", lines);
        set(stage, "score", 0);
        call(stage, "resolveMatches", -1);
        return stage;
    }

    static String bottom(Object stage, int rows) throws Exception {
        int[] board = (int[]) get(stage, "board");
        StringBuilder s = new StringBuilder();
        for (int i = 60 - rows * 6; i < 60; i++) s.append(board[i]);
        return s.toString();
    }

    /**
     * The three 1s clear and the 2 above falls into the gap; three crystals score 90 at level 2
     * against 30 at level 0, and the tenth line raises level 2 to 3, resets the count and sets a
     * 1400 drop delay.
     */
    @Test
    public void threeInARowClearTheRestFallsAndTheTenthRoundRaisesTheLevel() throws Exception {
        Object stage = resolve(new String[] {"020000", "111300"}, new int[][] {{0, 1, 2}, {9, 9, 9}}, 2, 9);
        assertEquals("000000" + "020300", bottom(stage, 2));
        assertEquals(90, get(stage, "score"));
        assertEquals(3, get(stage, "level"));
        assertEquals(0, get(stage, "linesCleared"));
        assertEquals(1400L, get(stage, "dropDelay"));
    }

    /**
     * Three 3s on a diagonal clear, leaving the 4 on the 5; three 1s in an L stay and score
     * nothing.
     */
    @Test
    public void diagonalsClearButAnLShapeDoesNot() throws Exception {
        Object stage = resolve(new String[] {"003000", "034000", "315000"}, new int[][] {{0, 1, 2}, {9, 8, 7}}, 0, 0);
        assertEquals("000000" + "004000" + "015000", bottom(stage, 3));
        assertEquals(30, get(stage, "score"));
        stage = resolve(new String[] {"100000", "110000"}, new int[][] {{0, 0, 1}, {8, 9, 9}}, 0, 0);
        assertEquals("100000" + "110000", bottom(stage, 2));
        assertEquals(0, get(stage, "score"));
    }

    /**
     * The fallen 2 lands in column 2 of the bottom row beside the 2s in columns 3 and 4, so a
     * second clear follows: two lines and twice the 30 of one.
     */
    @Test
    public void fallenCrystalsMatchAgainInAChain() throws Exception {
        Object stage = resolve(new String[] {"002000", "111220"}, new int[][] {{0, 1, 2}, {9, 9, 9}}, 0, 0);
        assertEquals("000000" + "000000", bottom(stage, 2));
        assertEquals(60, get(stage, "score"));
        assertEquals(2, get(stage, "linesCleared"));
    }

    /**
     * The dialog's level field must carry the game's score as the best, and Back returns to the
     * menu starting at "New game".
     */
    @Test
    public void gameOverHandsTheScoreToTheHiscoreScreenAndBackGoesToTheMenu() throws Exception {
        start(true);
        toMenu();
        endGame(120);
        int best = (Integer) get(get(midlet, "dialog"), "level");
        assertTrue(best >= 120);
        assertEquals(get(get(midlet, "stage"), "score"), best);
        assertEquals(2, commands().size());
        command("Back");
        waitForMenu("New game");
    }

    @Test
    public void withoutAHiscoreScreenGameOverGoesToTheMenu() throws Exception {
        start(true);
        call(midlet, "setNoHiscoreScreen", true);
        set(midlet, "hiscoreScreen", null);
        toMenu();
        playToTheEnd(0);
        waitForMenu("New game");
    }

    @Test
    public void aHorizontalPieceOnTheBottomRowDoesNotTurnAndTheGameGoesOn() throws Exception {
        Object stage = resolve(new String[0], new int[][] {{1, 2, 3}, {9, 9, 9}}, 0, 0);
        set(stage, "column", 1);
        set(stage, "row", 9);
        call(stage, "placePiece", 1, 9, 1);
        set(stage, "pendingAction", 3);
        call(stage, "start");
        waitFor("next piece", () -> get(stage, "needNewPiece").equals(false) && get(stage, "row").equals(0));
        assertTrue(bottom(stage, 1).matches("0[1-5]{3}00"));
    }

    @Test
    public void endKeyLeavesToTheMenuAndContinueResumesTheSameGame() throws Exception {
        start(true);
        toMenu();
        Object stage = newGame();
        set(stage, "score", 60);
        key(END);
        waitForMenu("Continue");
        key(FIRE);
        waitFor("game", () -> current() == stage && get(stage, "loopThread") != null);
        assertEquals(60, get(stage, "score"));
    }

    /**
     * An activity time 31 seconds old brings up the activation alert, whose text holds "AE", the
     * upper-case hex hash of the IMEI string and a hex digit after "A"; wrong, short and cancelled
     * replies must all end on the hiscore screen with the second flag still 0.
     */
    @Test
    public void after30sAWrongShortOrCancelledReplyEndsTheGameAndKeepsTheSlotLocked() throws Exception {
        start(true);
        toMenu();
        String hash = Integer.toHexString("350000123456789".hashCode()).toUpperCase();
        for (String reply : new String[] {"1234567890", "12345", null}) {
            Object stage = newGame();
            set(stage, "lastActivityTime", System.currentTimeMillis() - 31000);
            waitFor("request", () -> screen().equals("Alert"));
            Alert alert = (Alert) current();
            assertEquals("Activation", alert.getTitle());
            assertTrue(alert.getString().matches("(?s).*\\rAE" + hash + "A[0-9A-F]\\r.*"));
            command("OK");
            waitFor("reply box", () -> screen().equals("TextBox"));
            if (reply == null) {
                command("Cancel");
            } else {
                ((TextBox) current()).setString(reply);
                command("OK");
            }
            waitFor("hiscores", () -> screen().equals("HiscoreScreen") && get(midlet, "lastState").equals(1));
            assertEquals(0, ((byte[]) get(midlet, "flags"))[1]);
            command("Back");
            waitForMenu("New game");
        }
    }
}
