/*
 * Runs a falling-crystal puzzle on a board of 6 columns by 10 rows, held as a flat array indexed
 * row * 6 + column, where 0 is empty and 1 to 5 are crystal colors. A background thread started by
 * start() runs run(), which spawns three-crystal pieces, applies the single action that keyPressed
 * left pending, steps the piece down every dropDelay milliseconds, and on landing calls
 * resolveMatches to clear runs of three or more, let crystals fall and add to the score.
 * placePiece, clearPiece and canPlace write and test the piece on the board. paint composes the
 * background, the cached board image, the piece, the preview and the score in an off-screen
 * buffer. newGame must run first: only its first call loads media and sets state to STATE_LOADED,
 * which both the loop and paint require, and paint also waits for run to set ready.
 */
package app.crystal;

import app.core.GameBase;
import app.midlet.core.BaseGameCanvas;
import app.midlet.core.MenuCarousel;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable of its own loop thread; key input from the UI thread reaches
 * that loop only through pendingAction and restartRequested.
 */
public class GameCanvas extends BaseGameCanvas implements Runnable {
   static final int ACTION_LEFT = 1;
   static final int ACTION_RIGHT = 2;
   /**
    * Static, so the choice made by the constructor on a 64-pixel-high screen also holds for any
    * later instance; it is set to 2 there and never back to 1.
    */
   static int layoutMode = 1;
   static final int ROW_COUNT = 10;
   static final int COLUMN_COUNT = 6;
   static final int INITIAL_DROP_DELAY = 1500;
   static final int LAST_COLUMN = COLUMN_COUNT - 1;
   /**
    * Used by the run searches as the row limit; if it exceeded ROW_COUNT, the index of the cell
    * below would run past the board.
    */
   static final int MAX_STACK_HEIGHT = 10;
   /**
    * Points for each pass of resolveMatches that clears anything, times level + 1: at level 2 a
    * clearing pass adds 90.
    */
   static final int MATCH_SCORE = 30;
   static final int STATE_NOT_LOADED = 1;
   static final int STATE_LOADED = 2;
   static final int STATE_LOADING = 3;
   static final int STATE_NONE = 0;
   static final int STATE_ACTIVE = 1;
   /**
    * These sizes are static and are overwritten by the constructor for layout mode 2, so
    * boardImage must be created after that switch.
    */
   static int CELL_WIDTH = 8;      //ширина ячейки
   static int CELL_HEIGHT = 8;     //высота ячейки
   static int BOARD_X_OFFSET = 4;  //отступ игрового поля от левого края
   static int BOARD_WIDTH = 48;    //ширина игрового поля
   static int BOARD_HEIGHT = 80;   //высота игрового поля
   static int BOARD_Y_OFFSET = 0;  //отступ игрового поля от верха экрана
   /**
    * Non-null while a loop thread is alive; run clears it on exit, and start waits for that before
    * creating a new thread.
    */
   Thread loopThread = null;
   Display display;
   /**
    * Only STATE_NOT_LOADED and STATE_LOADED are assigned; loadMedia sets STATE_LOADED, which gates
    * both run and paint.
    */
   int state;
   /**
    * Percentage from 0 to 100, reported to the menu and drawn as the loading bar.
    */
   int loadProgress;
   /**
    * Set by newGame; run resets the game once 30 seconds have passed since then, unless slot 1 is
    * in use or can be unlocked.
    */
   long lastActivityTime;
   int bonusCount;
   /**
    * Offsets added to the drawing positions in paint; they stay 0 here.
    */
   int offsetX;
   int offsetY;
   /**
    * Colors of the piece's three crystals, top to bottom when vertical and left to right when
    * horizontal, each 1 to 5.
    */
   int[] currentColors;
   int[] nextColors;
   int[] board;
   /**
    * Per-cell flags set to 1 for cells in any run of three or more during one pass of
    * resolveMatches.
    */
   int[] clearMask;
   /**
    * Visited flags for the four direction searches; each search marks the cells of its run, and
    * resolveMatches copies them into clearMask when the run is long enough.
    */
   int[] visitedMainDiag;
   int[] visitedAntiDiag;
   int[] visitedVertical;
   int[] visitedHorizontal;
   boolean running;
   /**
    * Set by keyPressed after game over or by the inactivity check; the loop then returns to the
    * menu and ends its thread.
    */
   boolean restartRequested;
   boolean firstShow;
   /**
    * Set when run starts; paint draws nothing until then.
    */
   boolean ready;
   /**
    * Milliseconds between automatic one-row steps; it starts at 1500 and loses 100 per level, so
    * at level 9 the piece steps every 600 ms.
    */
   long dropDelay;
   int orientation;	//два варианта ориентации: 0 - 3 ячейки по вертикали,	1 - 3 ячейки по горизонтали
   int column;
   int row;
   int score;
   /**
    * Kept in step with column, row and orientation by updatePieceCells and setPieceCells, and
    * moved cell by cell while a horizontal piece falls apart.
    */
   int[] pieceX;	//массив координат x для ячеек падающей фигуры
   int[] pieceY;	//массив координат y для ячеек падающей фигуры
   int level;
   /**
    * Length of the run found by the last direction search, counting the start cell as 1.
    */
   int matchCount;
   /**
    * Counts clearing passes rather than rows; every ten of them raise the level.
    */
   int linesCleared;
   /**
    * True when the loop must spawn a piece on its next tick; it also stops updatePieceCells from
    * overwriting the landed cells.
    */
   boolean needNewPiece;
   boolean gameOver;
   /**
    * Set for the tick of a hard drop so that the timed step in the same tick is skipped.
    */
   boolean dropping;
   /**
    * Written by keyPressed, read and reset to 0 by the loop: 1 left, 2 right, 3 turn, 4 drop, 5
    * shift colors. A second key pressed before the loop runs replaces the first.
    */
   int pendingAction;
   int dropDistance;
   boolean paused;
   Image backgroundImage;
   Image frameBuffer;	//буфер отрисовки
   Image boardImage;
   Image[] crystalImages;	//битмапы для кристаллов пяти цветов
   Image[] digitImages;	//битмапы для цифр, используемых в выводе счёта и уровня
   Graphics frameGraphics;
   Graphics boardGraphics;
   Font font;
   Melody matchMelody;
   Melody levelUpMelody;
   /**
    * True while a landed horizontal piece still has crystals above empty cells; the loop then
    * moves those crystals one by one.
    */
   boolean pieceFalling;
   /**
    * Makes paint draw the piece from pieceX and pieceY for one frame after it lands; paint clears
    * it.
    */
   boolean pieceLanded;
   /**
    * Set by a hard drop so that the separated crystals fall all the way in one tick instead of one
    * row per dropDelay.
    */
   boolean sliding;
   boolean soundEnabled;
   /**
    * While true, the next falling step of a separated crystal plays no tone.
    */
   boolean silentDrop;

   GameCanvas(MainMidlet midlet) {
      super(midlet);
      backgroundImage = null;
      frameBuffer = null;
      boardImage = null;
      currentColors = new int[3];
      // -1 marks that no preview exists yet, so run makes the first piece's colors itself instead
      // of taking them from the preview.
      nextColors = new int[]{-1, -1, -1};
      board = new int[ROW_COUNT * COLUMN_COUNT];
      clearMask = new int[ROW_COUNT * COLUMN_COUNT];
      visitedMainDiag = new int[ROW_COUNT * COLUMN_COUNT];
      visitedAntiDiag = new int[ROW_COUNT * COLUMN_COUNT];
      visitedVertical = new int[ROW_COUNT * COLUMN_COUNT];
      visitedHorizontal = new int[ROW_COUNT * COLUMN_COUNT];
      this.running = false;
      this.restartRequested = false;
      this.firstShow = true;
      this.ready = false;
      this.dropDelay = INITIAL_DROP_DELAY;
      this.column = 0;
      this.row = 0;
      this.score = 0;
      pieceX = new int[3];
      pieceY = new int[3];
      this.level = 0;
      this.matchCount = 1;
      this.linesCleared = 0;
      this.needNewPiece = true;
      this.gameOver = false;
      this.dropping = false;
      this.pendingAction = 0;
      this.bonusCount = 0;
      this.paused = false;
      this.state = STATE_NOT_LOADED;
      this.soundEnabled = true;
      this.silentDrop = true;
      this.offsetX = 0;
      this.offsetY = 0;
      // A 64-pixel-high screen selects the smaller layout; this must be decided before boardImage
      // is created, because that image takes BOARD_WIDTH and BOARD_HEIGHT from it.
      if (this.getHeight() == 64)
	  layoutMode = 2;
      if (layoutMode == 2) {	//layout для экрана высотой 64
         CELL_WIDTH = 6;
         CELL_HEIGHT = 6;
         BOARD_X_OFFSET = 16;
         BOARD_WIDTH = 36;
         BOARD_Y_OFFSET = 4;
         BOARD_HEIGHT = 64;
      }
      try {
         if (frameBuffer == null) {
            frameBuffer = Image.createImage(getWidth(), getHeight());
            frameGraphics = frameBuffer.getGraphics();
         }
         // The board image is 48 by 80 pixels in layout 1 and 36 by 64 in layout 2.
         if (boardImage == null) {
            boardImage = Image.createImage(BOARD_WIDTH, BOARD_HEIGHT);
            boardGraphics = boardImage.getGraphics();
         }
      } catch (Exception ignored) {
      }
   }

   //сброс игры;
   public void resetGame() {
      // Clears score, level and board, repaints the board image white and restores the first drop
      // delay; the preview in nextColors is kept.
      this.loadProgress = 0;
      this.row = 0;
      this.level = 0;
      this.linesCleared = 0;
      score = 0;
      this.gameOver = false;
      boardGraphics.setColor(0xFFFFFF);
      boardGraphics.fillRect(0, 0, BOARD_WIDTH, BOARD_HEIGHT);
      this.needNewPiece = true;
      this.pieceFalling = false;
      this.pieceLanded = false;
      this.sliding = false;
      this.silentDrop = true;
      this.orientation = 0;
      this.dropDelay = INITIAL_DROP_DELAY;
      for (int i = 0; i < ROW_COUNT * COLUMN_COUNT; ++i)
	  board[i] = 0;
   }

   //подготовка новой игры (при первом вызове - загрузка ресурсов);
   public void newGame(MenuCarousel menu) {
      // Media is loaded only on the first call; loadMedia is what sets state to STATE_LOADED, so
      // paint and run do nothing until this has run.
      if (firstShow)
	  loadMedia(menu);
      firstShow = false;
      this.resetGame();
      repaint();
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      // Starts the 30-second inactivity window checked in run.
      lastActivityTime = System.currentTimeMillis();
   }

   //запуск игрового цикла;
   public void start() {
      try {
         // Polls every 100 ms until a previous loop thread has finished and cleared loopThread, so
         // a new loop does not start while the old one is still running.
         for (; this.loopThread != null; Thread.sleep(100L)) {
	 }
         this.running = true;
         this.loopThread = new Thread(this);
         this.loopThread.start();
      } catch (Exception ignored) {
      }
   }

   public void stop() {
      // The loop sees this at its next check and exits after at most one more tick.
      this.running = false;
   }

   public void drawOnto(Graphics g) {
      paint(g);
   }

   //реализация метода paint, вызываемого для перерисовки игрового экрана;
   public void paint(Graphics g) {
      if (!ready)
	  return;
      // Once loaded, everything is composed in frameBuffer and copied to the screen in one draw;
      // otherwise a loading bar is drawn straight onto g.
      if (state == STATE_LOADED) {
         if (frameGraphics != null) {
	     frameGraphics.drawImage(backgroundImage, offsetX, offsetY, 0);
	 }
         frameGraphics.setFont(font);
         int i;
         int textWidth;
         if (!gameOver) {
            frameGraphics.drawImage(boardImage, BOARD_X_OFFSET, BOARD_Y_OFFSET, 0);
            // While the piece is whole, its cells come from column and row: vertical covers rows
            // row to row + 2, horizontal covers columns column to column + 2.
            if (orientation == 0 && !pieceFalling && !pieceLanded) {
               for (i = 0; i < 3; ++i)
		   frameGraphics.drawImage(crystalImages[currentColors[i] - 1], offsetX + BOARD_X_OFFSET + column * CELL_WIDTH, offsetY + BOARD_Y_OFFSET + (row + i) * CELL_HEIGHT, 0);
            } else if (!pieceFalling && !pieceLanded) {
               for (i = 0; i < 3; ++i)
		   frameGraphics.drawImage(crystalImages[currentColors[i] - 1], offsetX + BOARD_X_OFFSET + (column + i) * CELL_WIDTH, offsetY + BOARD_Y_OFFSET + row * CELL_HEIGHT, 0);
            } else {
               // After a landing or while crystals fall apart, the separate cells in pieceX and
               // pieceY are drawn; pieceLanded is cleared so this lasts one frame unless falling
               // goes on.
               for (i = 0; i < 3; ++i)
		   frameGraphics.drawImage(crystalImages[currentColors[i] - 1], offsetX + BOARD_X_OFFSET + pieceX[i] * CELL_WIDTH, offsetY + BOARD_Y_OFFSET + pieceY[i] * CELL_HEIGHT, 0);
               pieceLanded = false;
            }
            // The next piece is previewed horizontally at a fixed place for each layout.
            for (i = 0; i < 3; ++i)
		if (layoutMode == 1)
		    frameGraphics.drawImage(crystalImages[nextColors[i] - 1], offsetX + 65 + i * CELL_WIDTH, offsetY + 18, 0);
		else if (layoutMode == 2)
		    frameGraphics.drawImage(crystalImages[nextColors[i] - 1], offsetX + 69 + i * CELL_WIDTH, offsetY + 13, 0);
         } 
	 //экран завершения игры;
	 else {
            // Centers each word in an area 49 pixels wide (61 in layout 2) that starts at x = 3.
            if (layoutMode == 1) {
		textWidth = font.stringWidth("Game");
		frameGraphics.drawString("Game", (49 - textWidth) / 2 + 3 + offsetX, 20 + offsetY, 0);
		textWidth = font.stringWidth("Over");
		frameGraphics.drawString("Over", (49 - textWidth) / 2 + 3 + offsetX, 32 + offsetY, 0);
	    } else if (layoutMode == 2) {
		textWidth = font.stringWidth("Game");
		frameGraphics.drawString("Game", (61 - textWidth) / 2 + 3 + offsetX, 20 + offsetY, 0);
		textWidth = font.stringWidth("Over");
		frameGraphics.drawString("Over", (61 - textWidth) / 2 + 3 + offsetX, 32 + offsetY, 0);
	    }
         }
         // level stays between 0 and 9, matching the ten digit images.
         if (layoutMode == 1)
	     frameGraphics.drawImage(digitImages[level], offsetX + 73, offsetY + 41, 0);
	 else if (layoutMode == 2)
	     frameGraphics.drawImage(digitImages[level], offsetX + 74, offsetY + 34, 0);
         // Builds the score as five digits by dividing by 10000, 1000, 100, 10 and 1: a score of
         // 1230 gives 01230.
         short divisor = 10000;
         int remainder = score;
         String digits = "";
         for (int d = 0; d < 5; ++d) {
            digits += remainder / divisor;
            remainder -= remainder / divisor * divisor;
            divisor = (short) (divisor / 10);
         }
         // Strips leading zeros but keeps one digit, so 01230 becomes 1230 and 00000 becomes 0.
         while (digits.substring(0, 1).equals("0") && digits.length() > 1)
	     digits = digits.substring(1);
         // Digits are 6 pixels apart and the group is shifted by (35 - 7 * length + 1) / 2; with
         // four digits that is 4 pixels right of the base x.
         for (int d = 0; d < digits.length(); ++d)
	     if (layoutMode == 1)
		 frameGraphics.drawImage(digitImages[Integer.parseInt(digits.substring(d, d + 1))], offsetX + 60 + (35 - digits.length() * 7 + 1) / 2 + d * 6, offsetY + 63, 0);
	     else if (layoutMode == 2)
		 frameGraphics.drawImage(digitImages[Integer.parseInt(digits.substring(d, d + 1))], offsetX + 61 + (35 - digits.length() * 7 + 1) / 2 + d * 6, offsetY + 54, 0);
         g.drawImage(frameBuffer, offsetX, offsetY, 0);
      } else {
         int width = this.getWidth();
         int height = this.getHeight();
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, width, height);
         g.setColor(0);
         g.setFont(font);
         g.drawString("LOADING", width / 2, height / 2, (Graphics.BASELINE | Graphics.HCENTER));
         g.drawRect(width / 4, height / 2 + 2, width / 2, 6);
         // Fills loadProgress percent of the inner bar: at 50 percent on a screen 128 pixels wide
         // that is (64 - 4) * 50 / 100 = 30 pixels.
         g.fillRect(width / 4 + 2, height / 2 + 4, (width / 2 - 4) * loadProgress / 100, 3);
      }
   }

   //размещение игровой фигуры на поле;
   public void placePiece(int pieceColumn, int pieceRow, int pieceOrientation) {
      int startColumn;
      int i;
      // A vertical piece writes currentColors downward from pieceRow; a horizontal one clamps its
      // start column to 0..3 so all three cells fit the six columns: column 4 becomes 3.
      if (pieceOrientation == 0)
	  for (i = 0; i < 3; ++i)
	      board[(pieceRow + i) * COLUMN_COUNT + pieceColumn] = currentColors[i];
      else {
         startColumn = Math.max(Math.min(3, pieceColumn), 0);
         for (i = 0; i < 3; ++i)
	     board[pieceRow * COLUMN_COUNT + startColumn + i] = currentColors[i];
      } 
   }

   //удаление игровой фигуры с поля;
   public void clearPiece(int pieceColumn, int pieceRow, int pieceOrientation) {
      int startColumn;
      int i;
      // Uses the same cells as placePiece, including the 0..3 clamp, so a clear undoes the
      // matching place.
      if (pieceOrientation == 0)
	  for (i = 0; i < 3; ++i)
	      board[(pieceRow + i) * COLUMN_COUNT + pieceColumn] = 0;
      else {
         startColumn = Math.max(Math.min(3, pieceColumn), 0);
         for (i = 0; i < 3; ++i)
	     board[pieceRow * COLUMN_COUNT + startColumn + i] = 0;
      } 
   }

   //проверка, можно ли установить игровую фигуру в заданное положение на игровом поле;	
   public boolean canPlace(int pieceColumn, int pieceRow, int pieceOrientation) {
      // For a vertical target only the top and bottom cells are tested; the middle one (i == 1) is
      // skipped.
      if (pieceOrientation == 0) {
         for (int i = 0; i < 3; ++i)
	     if (board[(pieceRow + i) * COLUMN_COUNT + pieceColumn] > 0 && i != 1)
		 return false;
      } else {
         int startColumn = Math.max(Math.min(3, pieceColumn), 0);
         // Horizontal target while the piece is vertical, as when turning: the middle cell, where
         // the vertical piece's middle crystal sits, is skipped.
         if (orientation != pieceOrientation) {
            for (int i = 0; i < 3; ++i)
		if (board[pieceRow * COLUMN_COUNT + startColumn + i] > 0 && i != 1)
		    return false;
         } else
	     for (int i = 0; i < 3; ++i)
		 if (pieceRow == row) {
		     if (board[pieceRow * COLUMN_COUNT + startColumn + i] > 0 && startColumn + i != column && startColumn + i != column + 1 && startColumn + i != column + 2)
			 return false;
		 } else if (board[pieceRow * COLUMN_COUNT + startColumn + i] > 0)
		     return false;
      } return true;
   }

   //циклический сдвиг цветов кристаллов игровой фигуры;
   public void rotatePiece(int pieceColumn, int pieceRow) {
      // Shifts the colors one place toward index 0 with wrap-around, so 1, 2, 3 becomes 2, 3, 1,
      // then rewrites the board cells to match.
      int first = currentColors[0];
      for (int i = 1; i < 3; ++i)
	  currentColors[i - 1] = currentColors[i];
      currentColors[2] = first;
      placePiece(pieceColumn, pieceRow, orientation);
   }

   //отыскание всех соседних ячеек с одинаковой окраской (по диагонали);
   public void countMainDiagonal(int cellColumn, int cellRow, int color) {
      // Marks the cell, then follows same-colored neighbours up-left and down-right, adding 1 to
      // matchCount for each cell newly reached; the visited flags stop revisits, so the result is
      // the length of the diagonal run through the start cell.
      visitedMainDiag[cellRow * COLUMN_COUNT + cellColumn] = 1;
      if (cellColumn > 0 && cellRow > 0 && board[(cellRow - 1) * COLUMN_COUNT + cellColumn - 1] == color && visitedMainDiag[(cellRow - 1) * COLUMN_COUNT + cellColumn - 1] == 0) {
         countMainDiagonal(cellColumn - 1, cellRow - 1, color);
         ++matchCount;
      }
      // MAX_STACK_HEIGHT - 1 is the last row, so the cell below is read only when it exists.
      if (cellColumn < LAST_COLUMN && cellRow < MAX_STACK_HEIGHT - 1 && board[(cellRow + 1) * COLUMN_COUNT + cellColumn + 1] == color && visitedMainDiag[(cellRow + 1) * COLUMN_COUNT + cellColumn + 1] == 0) {
         countMainDiagonal(cellColumn + 1, cellRow + 1, color);
         ++matchCount;
      }
   }

   //отыскание всех соседних ячеек с одинаковой окраской (по обратной диагонали); 
   public void countAntiDiagonal(int cellColumn, int cellRow, int color) {
      // The same walk as countMainDiagonal along the other diagonal, down-left and up-right.
      visitedAntiDiag[cellRow * COLUMN_COUNT + cellColumn] = 1;
      if (cellColumn > 0 && cellRow < MAX_STACK_HEIGHT - 1 && board[(cellRow + 1) * COLUMN_COUNT + cellColumn - 1] == color && visitedAntiDiag[(cellRow + 1) * COLUMN_COUNT + cellColumn - 1] == 0) {
         countAntiDiagonal(cellColumn - 1, cellRow + 1, color);
         ++matchCount;
      }
      if (cellColumn < LAST_COLUMN && cellRow > 0 && board[(cellRow - 1) * COLUMN_COUNT + cellColumn + 1] == color && visitedAntiDiag[(cellRow - 1) * COLUMN_COUNT + cellColumn + 1] == 0) {
         countAntiDiagonal(cellColumn + 1, cellRow - 1, color);
         ++matchCount;
      }
   } 

   //отыскание всех соседних ячеек с одинаковой окраской (по вертикали);
   public void countVertical(int cellColumn, int cellRow, int color) {
      // The same walk along the column: a start inside a vertical run of four reaches all four
      // cells and leaves matchCount at 4.
      visitedVertical[cellRow * COLUMN_COUNT + cellColumn] = 1;
      if (cellRow > 0 && board[(cellRow - 1) * COLUMN_COUNT + cellColumn] == color && visitedVertical[(cellRow - 1) * COLUMN_COUNT + cellColumn] == 0) {
         countVertical(cellColumn, cellRow - 1, color);
         ++matchCount;
      }
      if (cellRow < MAX_STACK_HEIGHT - 1 && board[(cellRow + 1) * COLUMN_COUNT + cellColumn] == color && visitedVertical[(cellRow + 1) * COLUMN_COUNT + cellColumn] == 0) {
         countVertical(cellColumn, cellRow + 1, color);
         ++matchCount;
      }
   }

   //отыскание всех соседних ячеек с одинаковой окраской (по горизонтали);
   public void countHorizontal(int cellColumn, int cellRow, int color) {
      // The same walk along the row: with one color at columns 1, 2 and 3, a start at column 2
      // reaches 1 and then 3, so matchCount ends at 3.
      visitedHorizontal[cellRow * COLUMN_COUNT + cellColumn] = 1;
      if (cellColumn > 0 && board[cellRow * COLUMN_COUNT + cellColumn - 1] == color && visitedHorizontal[cellRow * COLUMN_COUNT + cellColumn - 1] == 0) {
         countHorizontal(cellColumn - 1, cellRow, color);
         ++matchCount;
      }
      if (cellColumn < LAST_COLUMN && board[cellRow * COLUMN_COUNT + cellColumn + 1] == color && visitedHorizontal[cellRow * COLUMN_COUNT + cellColumn + 1] == 0) {
         countHorizontal(cellColumn + 1, cellRow, color);
         ++matchCount;
      }
   }

   //поиск и удаление совпадений, осыпание кристаллов, начисление очков и перерисовка поля;
   public boolean resolveMatches(int cell) {
      // Works in passes: each pass tests only the cells in the candidate list, clears every run of
      // three or more through them, then lets crystals fall; cells that settle become the next
      // candidates, and the passes stop once a pass neither clears nor moves anything.
      int index = 0;
      boolean matched = true;
      int chain = 1;
      // The first pass skips gravity, so the cells of the landed piece are tested before anything
      // moves.
      int firstPass = 1;
      int i = 0;
      Vector cells = new Vector();
      // Records which of the piece's crystals lay in a cleared run; used after the loop when the
      // board image is drawn.
      boolean[] pieceMatched = new boolean[3];
      pieceMatched[0] = false;
      pieceMatched[1] = false;
      pieceMatched[2] = false;
      // With -1 the candidates are the three cells in pieceX and pieceY; otherwise cell is taken
      // as the top of a vertical piece or the middle of a horizontal one.
      if (cell == -1) {
         cells.addElement(new Integer(pieceX[0] + pieceY[0] * COLUMN_COUNT));
         cells.addElement(new Integer(pieceX[1] + pieceY[1] * COLUMN_COUNT));
         cells.addElement(new Integer(pieceX[2] + pieceY[2] * COLUMN_COUNT));
      } else if (orientation == 0) {
         cells.addElement(new Integer(cell));
         cells.addElement(new Integer(cell + COLUMN_COUNT));
         cells.addElement(new Integer(cell + COLUMN_COUNT * 2));
      } else {
         cells.addElement(new Integer(cell - 1));
         cells.addElement(new Integer(cell));
         cells.addElement(new Integer(cell + 1));
      }
      boolean moved = true;
      int cascade = 1;
      while (matched || moved) {
         moved = false;
         matched = false;
         // Gravity repeats until nothing moves; each sweep runs from index 53, the last cell with
         // a row below it, down to 0 and moves each crystal one row into an empty cell below.
         for (boolean falling = true; falling && firstPass==0; ) {
            falling = false;
            for(i=ROW_COUNT * COLUMN_COUNT - COLUMN_COUNT - 1; i >= 0; --i)
		if (board[i] > 0 && board[i + COLUMN_COUNT] == 0) {
		    moved = true;
		    falling = true;
		    // A crystal becomes a candidate once it lands: the cell under its new place is filled,
		    // or its new place is on the bottom row.
		    if (i + COLUMN_COUNT * 2 < ROW_COUNT * COLUMN_COUNT) {
			if (board[i + COLUMN_COUNT * 2] != 0) {
			    cells.addElement(new Integer(i + COLUMN_COUNT));
			}
		    } else {
			cells.addElement(new Integer(i + COLUMN_COUNT));
		    }
		    board[i + COLUMN_COUNT] = board[i];
		    board[i] = 0;
		}
         } 
         // Candidates are tested only on the first pass or after something fell.
         if (moved || firstPass != 0) {
            firstPass = 0;
            for(i = 0; i < ROW_COUNT * COLUMN_COUNT; ++i)
		clearMask[i] = 0;
            for(index = 0; index < cells.size(); ++index) {
               // Visited flags are cleared for each candidate so each search measures its own run,
               // while clearMask collects all of them.
               for(i = 0; i < ROW_COUNT * COLUMN_COUNT; ++i) {
                  visitedVertical[i] = visitedAntiDiag[i] = visitedHorizontal[i] = visitedMainDiag[i] = 0;
               }
               cell = ((Integer)cells.elementAt(index));
		if (board[cell] != 0) {
		    // The four directions are measured separately, so only straight runs of three or more
		    // through the candidate are cleared; an L of two plus two clears nothing.
		    matchCount = 1;
		    countMainDiagonal(cell % COLUMN_COUNT, cell / COLUMN_COUNT, board[cell]);
		    if (matchCount >= 3) {
			for(i = 0; i < ROW_COUNT * COLUMN_COUNT; ++i) {
			    if (visitedMainDiag[i] == 1) {
				clearMask[i] = 1;
			    }
			}
			matched = true;
			// A candidate that is one of the piece's cells marks that crystal as matched.
			for(i = 0; i < 3; ++i) {
			    if (cell % COLUMN_COUNT == pieceX[i] && cell / COLUMN_COUNT == pieceY[i]) {
				pieceMatched[i] = true;
			    }
			}
		    }
		    matchCount = 1;
		    countAntiDiagonal(cell % COLUMN_COUNT, cell / COLUMN_COUNT, board[cell]);
		    if (matchCount >= 3) {
			for(i = 0; i < ROW_COUNT * COLUMN_COUNT; ++i) {
			    if (visitedAntiDiag[i] == 1) {
				clearMask[i] = 1;
			    }
			}
			matched = true;
			for(i = 0; i < 3; ++i) {
			    if (cell % COLUMN_COUNT == pieceX[i] && cell / COLUMN_COUNT == pieceY[i]) {
				pieceMatched[i] = true;
			    }
			}
		    }
		    matchCount = 1;
		    countVertical(cell % COLUMN_COUNT, cell / COLUMN_COUNT, board[cell]);
		    if (matchCount >= 3) {
			for(i = 0; i < ROW_COUNT * COLUMN_COUNT; ++i) {
			    if (visitedVertical[i] == 1)
				clearMask[i] = 1;
			}
			matched = true;
			for(i = 0; i < 3; ++i) {
			    if (cell % COLUMN_COUNT == pieceX[i] && cell / COLUMN_COUNT == pieceY[i]) 
				pieceMatched[i] = true;
			}
		    }
		    matchCount = 1;
		    countHorizontal(cell % COLUMN_COUNT, cell / COLUMN_COUNT, board[cell]);
		    if (matchCount >= 3) {
			for(i = 0; i < ROW_COUNT * COLUMN_COUNT; ++i) {
			    if (visitedHorizontal[i] == 1)
				clearMask[i] = 1;
			}
			matched = true;
			for(i = 0; i < 3; ++i) {
			    if (cell % COLUMN_COUNT == pieceX[i] && cell / COLUMN_COUNT == pieceY[i])
				pieceMatched[i] = true;
			}
		    }
		}
	    }
	    // Scoring is per pass, not per run: two runs cleared in the same pass still add
	    // MATCH_SCORE * (level + 1) once.
	    if (matched) {
		score += MATCH_SCORE * (level + 1);
		++linesCleared;
		playMelody(matchMelody);
		for(i = 0; i < ROW_COUNT * COLUMN_COUNT; ++i)
		    if (clearMask[i] == 1) 
			board[i] = 0;
		// Every tenth clearing pass raises the level up to 9 and shortens dropDelay by 100 ms;
		// linesCleared restarts at 0 even at level 9.
		if (linesCleared == ROW_COUNT) {
		    linesCleared = 0;
		    if (level < 9) {
			playMelody(levelUpMelody);
			++level;
			dropDelay -= 100;
		    }
		}
	    }
	    // This pass's candidates are dropped; after this only crystals moved by the next gravity
	    // sweep are tested.
	    cells.removeAllElements();
	}
      }
      // The board image is rebuilt from board so that clears and falls show; each crystal is drawn
      // at column * CELL_WIDTH and row * CELL_HEIGHT plus offsetY.
      boardGraphics.setColor(255, 255, 255);
      boardGraphics.fillRect(0, 0, BOARD_WIDTH, BOARD_HEIGHT);
      for(i = 0; i < ROW_COUNT * COLUMN_COUNT; ++i) 
	  if (board[i] != 0)
	      boardGraphics.drawImage(crystalImages[board[i] - 1], i % COLUMN_COUNT * CELL_WIDTH, offsetY + i / COLUMN_COUNT * CELL_HEIGHT, 0);
      // If the horizontal piece can still fall, its matched cells are painted over in white, the
      // color still set from the clear above.
      if(canDropFurther()) {
	  for(i = 0; i < 3; ++i) 
	      if(pieceMatched[i])
		  boardGraphics.fillRect(pieceX[i] * CELL_WIDTH, pieceY[i] * CELL_HEIGHT, CELL_WIDTH, CELL_HEIGHT);
      }
      return matched;
   }

   //получение очков игрока;
   public int getScore() {
      return this.score;
   }

   //загрузка мелодий и изображений с отображением прогресса;
   public void loadMedia(MenuCarousel menu) {
      // Progress reaches 10 after the melodies, 25 after the background, 50 after the five crystal
      // images and 100 after the ten digits.
      crystalImages = new Image[5];
      digitImages = new Image[10];
      loadProgress = 0;
      try {
         MelodyComposer composer = new MelodyComposer();
         composer.setBPM(2048);
         composer.appendNote(24, 2); //звучание совпадения
         composer.appendNote(28, 2);
         composer.appendNote(31, 2);
         composer.appendNote(38, 2);
         composer.appendNote(31, 2);
         composer.appendNote(38, 1);
         matchMelody = composer.getMelody();
         composer.resetMelody();
         composer.setBPM(1024);
         composer.appendNote(24, 2); //звучание перехода на новый уровень
         composer.appendNote(28, 2);
         composer.appendNote(31, 2);
         composer.appendNote(38, 2);
         composer.appendNote(43, 2);
         composer.appendNote(48, 1);
         levelUpMelody = composer.getMelody();
         loadProgress = 10;
         menu.setProgress(loadProgress);
         backgroundImage = Image.createImage("/img/game.png");
         loadProgress = loadProgress + 15;
         menu.setProgress(loadProgress);
         for(int i = 1; i <= 5; ++i) {
            // crystalImages[c - 1] holds color c, matching the board values 1 to 5.
            crystalImages[i - 1] = Image.createImage("/img/crystal" + i + ".png");
            loadProgress = loadProgress + 5;
            menu.setProgress(loadProgress);
         }
         for(int i = 0; i < 10; ++i) {
            digitImages[i] = Image.createImage("/img/number" + i + ".png");
            loadProgress = loadProgress + 5;
            menu.setProgress(loadProgress);
         }
      } catch (Exception ignored) {
      }
      // Set after the try, so the game counts as loaded even when an image failed to load.
      state = STATE_LOADED;	//загрузка завершена, переход к игре
   }

   //игровой цикл;
   public void run() {
      long lastStepTime = -1L;
      Random random = new Random(System.currentTimeMillis());
      ready = true;
      // The loop runs only once loading has set STATE_LOADED.
      while (running && state == STATE_LOADED) {
         // The restart path clears loopThread itself before returning, since the line at the end
         // of the method is skipped then.
         if (restartRequested) {
            restartRequested = false;
            super.game.initMenu();
            this.loopThread = null;
            return;
         }
	 //проверка на отсутствие достаточной игровой активности, сброс счёта и выход из игры;
         if (System.currentTimeMillis() > lastActivityTime + 30000 && !((GameBase) super.game).isSlotUsed(1) && !((GameBase) super.game).unlockSlot(1)) {
            this.level = 0;
            this.score = 0;
            restartRequested = true;
         }
         // Each tick handles one of three cases: crystals of a landed horizontal piece still
         // falling, spawning a new piece, or moving the live piece.
         if (!gameOver) {
            int i;
            int pieceWidth;
            int index;
            int overlap;
            //падение кристаллов фигуры, оставшихся без опоры;
	    if (pieceFalling) {
               // Timed mode moves each crystal that has an empty cell below down one row per
               // dropDelay; when none moves, the piece has landed and matches are resolved.
               if (!sliding) {
                  if (System.currentTimeMillis() - lastStepTime >= dropDelay) {
                     boolean moved = false;
                     for(i = 0; i < 3; ++i) 
			 if (pieceY[i] + 1 < ROW_COUNT && board[pieceX[i] + (pieceY[i] + 1) * COLUMN_COUNT] == 0) {
			     ++pieceY[i];
			     board[pieceX[i] + pieceY[i] * COLUMN_COUNT] = board[pieceX[i] + (pieceY[i] - 1) * COLUMN_COUNT];
			     board[pieceX[i] + (pieceY[i] - 1) * COLUMN_COUNT] = 0;
			     moved = true;
			 }
                     pieceFalling = moved;
                     if (!pieceFalling) {
                        needNewPiece = true;
                        resolveMatches(-1);
                        pieceLanded = true;
                     }
                     // The first step after silentDrop was set plays no tone, since the landing
                     // already played one.
                     if (!silentDrop)
			 playTone(30, 50);
                     silentDrop = false;
                     lastStepTime = System.currentTimeMillis();
                  }
               } else {
		   // After a hard drop each crystal falls straight to the first filled cell or the bottom
		   // within this one tick.
		   for(i = 0; i < 3; ++i) 
		       while (pieceY[i] + 1 < ROW_COUNT && board[(pieceY[i] + 1) * COLUMN_COUNT + pieceX[i]] == 0) {
			   board[pieceY[i] * COLUMN_COUNT + pieceX[i]] = 0;
			   pieceY[i]++;
			   board[pieceY[i] * COLUMN_COUNT + pieceX[i]] = currentColors[i];
		       }
                  needNewPiece = true;
                  resolveMatches(-1);
                  pieceFalling = false;
                  pieceLanded = true;
               }
               sliding = false;
            //"бросок" новой фигуры на поле;
	    } else if (needNewPiece) {
               orientation = 0;
               // Colors come from Math.abs(nextInt() % 5) + 1, so 1 to 5; if all three are equal,
               // one becomes (c + 1) % 5 + 1, which is never c: 5 becomes 2 and 1 becomes 3.
               if (nextColors[0] == -1) {
                  for(index = 0; index < 3; ++index)
		      currentColors[index] = Math.abs(random.nextInt() % 5) + 1;
                  if (currentColors[0] == currentColors[1] && currentColors[1] == currentColors[2]) {
                     index = Math.abs(random.nextInt() % 3);
                     currentColors[index] = (currentColors[index] + 1) % 5 + 1;
                  }
               } else
		   currentColors = nextColors;
               nextColors = new int[3];
               for(index = 0; index < 3; ++index)
		   nextColors[index] = Math.abs(random.nextInt() % 5) + 1;
               if (nextColors[0] == nextColors[1] && nextColors[1] == nextColors[2]) {
                  index = Math.abs(random.nextInt() % 3);
                  nextColors[index] = (nextColors[index] + 1) % 5 + 1;
               }
               needNewPiece = false;
               row = 0;
               // Every piece starts vertical at column 2, covering rows 0 to 2.
               column = 2;
	       //проверка на возможность установления фигуры на исходную позицию на поле после броска - определение того, что игра проиграна
               if (!canPlace(column, row, orientation)) {
                  // Game over empties the board and its image and resets the speed and pass count;
                  // score and level stay for the game-over screen.
                  gameOver = true;
                  for(index = 0; index < ROW_COUNT * COLUMN_COUNT; ++index)
		      board[index] = 0;
                  boardGraphics.setColor(0xFFFFFF);
                  boardGraphics.fillRect(0, 0, BOARD_WIDTH, BOARD_HEIGHT);
                  needNewPiece = true;
                  dropDelay = INITIAL_DROP_DELAY;
                  linesCleared = 0;
               }
               if (!gameOver)
		   placePiece(column, row, orientation);
               // Does nothing after game over, because needNewPiece was set again.
               updatePieceCells();
               lastStepTime = System.currentTimeMillis();
               pendingAction = 0;
	       //обработка действий пользователя
            } else {
               switch (pendingAction) {
		   case 0:
		       break;
		   case ACTION_LEFT:
		       // canPlace is called before clearPiece, which is why it treats the piece's own
		       // cells on this row as free.
		       if (column > 0 && canPlace(column - 1, row, orientation)) {
			   clearPiece(column, row, orientation);
			   --column;
			   placePiece(column, row, orientation);
		       }
		       pendingAction = 0;
		       break;
		   case ACTION_RIGHT:
		       // A horizontal piece is three cells wide, so its column can reach 3; a vertical one
		       // can reach 5.
		       pieceWidth = orientation == 0 ? 1 : 3;
		       if (column < COLUMN_COUNT - pieceWidth && canPlace(column + 1, row, orientation)) {
			   clearPiece(column, row, orientation);
			   ++column;
			   placePiece(column, row, orientation);
		       }
		       pendingAction = 0;
		       break;
		   case 3:
		       // Turning to horizontal centers the row on the vertical piece's middle cell: column
		       // 2 at row 0 becomes columns 1 to 3 on row 1.
		       if (orientation == 0) {
			   if (canPlace(column - 1, row + 1, 1)) {
			       clearPiece(column, row, 0);
			       orientation = 1;
			       placePiece(column - 1, row + 1, 1);
			       column = Math.max(0, column - 1);
			       ++row;
			   }
		       } else {
			   // A piece on the bottom row has no row below it for the vertical piece.
			   if (row + 1 < ROW_COUNT && canPlace(column + 1, row - 1, 0)) {
			       // The vertical piece goes to column + 1 from row - 1, so its middle crystal is
			       // the old middle one: columns 1 to 3 on row 1 become column 2, rows 0 to 2.
			       clearPiece(column, row, 1);
			       orientation = 0;
			       placePiece(column + 1, row - 1, 0);
			       // Rotating back shifts column and row the other way; the column is capped at the
			       // last column.
			       column = Math.min(LAST_COLUMN, column + 1);
			       --row;
			   }
		       }
		       pendingAction = 0;
		       break;
		   case 4:
		       dropping = true;
		       dropDistance = 1;
		       clearPiece(column, row, orientation);
		       // dropDistance grows while the next place is free and row + dropDistance + height
		       // stays below 10; a vertical piece at row 0 over an empty column stops at 7,
		       // filling rows 7 to 9.
		       i = orientation == 0 ? 3 : 1;
		       while (canPlace(column, row + dropDistance, orientation) && row + dropDistance + i < ROW_COUNT) 
			   ++dropDistance;
		       // If the loop stopped on a blocked place, the piece goes one row higher, to the
		       // last free one.
		       overlap = !canPlace(column, row + dropDistance, orientation) ? 1 : 0;
		       placePiece(column, row + dropDistance - overlap, orientation);
		       setPieceCells(column, row + dropDistance - overlap);
		       // A horizontal piece with a gap under any crystal switches to falling mode with
		       // sliding set, which finishes the fall on the next tick.
		       if (!canDropFurther()) {
			   resolveMatches(-1);
			   needNewPiece = true;
		       } else {
			   pieceFalling = true;
			   sliding = true;
			   row = pieceY[0];
		       }
		       pendingAction = 0;
		       break;
		   case 5:
		       rotatePiece(column, row);
		       pendingAction = 0;
		       break;
		   default:
		       break;
               }
               // i is again the piece's height, and row + i < 10 means a row exists below the
               // piece.
               if (System.currentTimeMillis() - lastStepTime >= dropDelay && !dropping) {
                  i = orientation == 0 ? 3 : 1;
                  if (row + i < ROW_COUNT) {
                     clearPiece(column, row, orientation);
                     if (canPlace(column, row + 1, orientation)) {
			 ++row;
			 lastStepTime = System.currentTimeMillis();
			 placePiece(column, row, orientation);
		     } else {
			 // Blocked: the piece is put back and lands; a horizontal piece with gaps below goes
			 // on in falling mode instead.
			 placePiece(column, row, orientation);
			 updatePieceCells();
			 if (!canDropFurther()) {
			     resolveMatches(-1);
			     needNewPiece = true;
			 } else
			     pieceFalling = true;
		     }
		     playTone(30, 50);
		     // Makes the first falling step after this landing silent, since this tone has already
		     // sounded.
		     silentDrop = true;
		 } else {
		     updatePieceCells();
		     if (!canDropFurther()) {
			 resolveMatches(-1);
			 needNewPiece = true;
		     } else
			 pieceFalling = true;
		 }
	     }
               dropping = false;
               // Keeps pieceX and pieceY in step with any move made this tick.
               updatePieceCells();
            }
	}
         // The screen is repainted on every tick, with a 5 ms sleep between ticks.
         repaint();
         try {
	     Thread.sleep(5L);
         } catch (Exception ignored) {}
      }
      // Clearing the reference lets a waiting start() launch the next loop.
      this.loopThread = null;
   }

   //реакция на нажатие клавиш игроком;
   public void keyPressed(int keyCode) {
      // After game over any key asks the loop to go back to the menu; otherwise the key becomes
      // the single pending action, chosen by game action or by the number keys 4, 6, 5, 2 and 8.
      if (!gameOver) {
         super.keyPressed(keyCode);
         int gameAction;
         gameAction = getGameAction(keyCode);
         if (gameAction == LEFT || keyCode == KEY_NUM4)
	     pendingAction = ACTION_LEFT;	//ДВИЖЕНИЕ ВЛЕВО
         else if (gameAction == RIGHT || keyCode == KEY_NUM6)
             pendingAction = ACTION_RIGHT;	//ДВИЖЕНИЕ ВПРАВО
         else if (gameAction == FIRE || keyCode == KEY_NUM5)
             pendingAction = 3;	//ВРАЩЕНИЕ ФИГУРЫ
         else if (gameAction == UP || keyCode == KEY_NUM2)
             pendingAction = 5;	//СДВИГ ЦВЕТОВ ФИГУРЫ
         else if (gameAction == DOWN || keyCode == KEY_NUM8)
             pendingAction = 4;	//ПАДЕНИЕ ФИГУРЫ
      } else
	  restartRequested = true;	
   }

   //проверка, возможно ли дальнейшее падение упавшей фигуры;
   boolean canDropFurther() {	//для вертикальной фигуры всегда false; для горизонтальной - true, если под каким-либо её кристаллом есть свободная ячейка
      if (orientation == 0)
	  return false;
      // True if any crystal above the bottom row has an empty cell under it.
      for(int i = 0; i < 3; ++i)
	  if (pieceY[i] + 1 < ROW_COUNT && board[pieceX[i] + (pieceY[i] + 1) * COLUMN_COUNT] == 0)
	      return true;
      return false;
   }

   //обновление координат кристалов фигуры;
   void updatePieceCells() {	//изначально фигура помещается в ячейку (2, 0)
      // Skipped while a new piece is due, so the landed cells are not overwritten from column and
      // row.
      if (needNewPiece)
	  return;
      int i;
      if (orientation == 1)	//горизонтальная ориентация
	  for(i = 0; i < 3; ++i) {
	      pieceX[i] = column + i;
	      pieceY[i] = row;
	  }
      else	//вертикальная ориентация
	  for(i = 0; i < 3; ++i) {
	      pieceX[i] = column;
	      pieceY[i] = row + i;
	  }
   }

   //обновление координат ячеек фигуры после установки фигуры на поле
   void setPieceCells(int pieceColumn, int pieceRow) {
       int i;
       // Unlike updatePieceCells, it takes an explicit position and runs even when a new piece is
       // due; the hard drop uses it before row is updated.
       if (orientation == 1)
	   for(i = 0; i < 3; ++i) {
	       pieceX[i] = pieceColumn + i;
	       pieceY[i] = pieceRow;
	   } else
	       for(i = 0; i < 3; ++i) {
		   pieceX[i] = pieceColumn;
		   pieceY[i] = pieceRow + i;
	       } } }
