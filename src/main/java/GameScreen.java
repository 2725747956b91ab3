/*
 * Draws the board into a 96 by 65 offscreen image and runs a loop on its own thread. Each 150 ms
 * frame ticks the board, repaints synchronously, ends the game once the board's state reaches 4
 * and saves the board record whenever it changed. Key presses only set the board's pending
 * direction, restart or open the menu, so all movement happens inside the loop. The board and the
 * best score each live in a single-record store; the board is loaded in the constructor and the
 * best score is read when a game ends.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameScreen extends FullCanvas
  implements CommandListener, Runnable
{
  Thread thread = null;
  private Image enemyImage = null;
  private Image playerImage = null;
  private Image layoutImage = null;

  Graphics bufferGraphics = null;

  private Board board = new Board();
  private boolean gameOver;
  Font font = null;

  private Capture captureMidlet;
  private static final Random random = new Random();
  private Image bufferImage;
  private int cachedScore = -1;
  private int cachedLevel = -1;
  private int cachedLives = -1;

  GameScreen(Capture midlet)
  {
    System.err.println("GameScreen1");
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    captureMidlet = midlet;
    try {
      enemyImage = Image.createImage("/capture.png");
      playerImage = Image.createImage("/player.png");
      layoutImage = Image.createImage("/layout.png");
      // The board and score bar are drawn here and copied to the screen in one drawImage call in
      // paint.
      bufferImage = Image.createImage(96, 65);
      bufferGraphics = bufferImage.getGraphics();

    }
    catch (IOException ex)
    {
      System.err.println("" + ex);
    }
    System.err.println("GameScreen5");
    // With no usable saved board, gameTick does nothing and the first key calls restartGame.
    gameOver = (!loadBoard());

    // The loop starts only once the board is loaded, so no tick runs on a half-loaded board.
    thread = new Thread(this);
    thread.start();

    System.err.println("GameScreen()");
    System.err.println("GameScreen6");
  }

  /**
   * resetGame sets the board's repaint flag, so the next paint also redraws the score bar.
   */
  final void restartGame()
  {
    System.err.println("Restart game");
    board.resetGame();
    gameOver = false;

    repaint();
  }

  /**
   * Cells are 3 pixels square, so the 32 by 18 grid fills the top 96 by 54 pixels above the score
   * bar. Only dirty cells are repainted and the buffer keeps earlier pixels elsewhere. Trail and
   * claimed cells both get colour 0; only unclaimed cells get the other colour.
   */
  private void drawBoard(Graphics g)
  {
    for (int xc = 0; xc < 32; xc++) {
      for (int yc = 0; yc < 18; yc++) {
        int idx = board.cellIndex(xc, yc);

        if (board.isDirty(idx))
        {

          int cell = board.getCell(idx);

          if ((cell & 0x4) != 0)
          {
            g.setColor(0);
          }
          else if ((cell & 0x1) != 0) {
            g.setColor(16579150);
          } else
          {
            g.setColor(0);
          }
          g.fillRect(0 + xc * 3, yc * 3, 3, 3);

          board.clearDirty(idx);
        }
      }
    }
  }

  private void drawHud(Graphics g)
  {
    // The score is anchored TOP|RIGHT, so it grows leftwards from x 93.
    g.drawImage(layoutImage, 0, 54, Graphics.TOP | Graphics.LEFT);
    g.setFont(font);
    g.setColor(0);
    g.drawString("" + board.getScore(), 93, 56, Graphics.TOP | Graphics.RIGHT);
    // The board counts levels from 0; the bar shows them from 1.
    g.drawString("" + (board.getLevel() + 1), 45, 56, Graphics.TOP | Graphics.LEFT);
    g.drawString("" + board.getLives(), 13, 56, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Clips to the target cell and shifts the image left and up by the offset, so only the frame
   * starting at offsetX, offsetY shows there. The clip stays set for the caller to reset.
   */
  private final void drawSprite(Image image, Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY)
  {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    g.drawImage(image, clipX - offsetX, clipY - offsetY, Graphics.TOP | Graphics.LEFT);
  }

  private void drawPlayer(Graphics g)
  {
    // Frames are 3 pixels wide: facing 1 to 4 maps to frames 0 to 3, or 4 to 7 when the player
    // stands on claimed ground. Facing 2 on claimed ground gives frame 5, drawn from x offset 15.
    int anim = board.getFacing() - 1;
    if ((board.getCell(board.cellIndex(board.getPlayerX(), board.getPlayerY())) & 0x1) == 0) {
      anim += 4;
    }
    drawSprite(playerImage, g, 0 + board.getPlayerX() * 3, board.getPlayerY() * 3, 3, 3, 3 * anim, 0);

    // Restores the full clip; otherwise the score bar and the next frame's drawing would be
    // confined to the player's cell.
    g.setClip(0, 0, 96, 65);
  }

  private void drawEnemies(Graphics g) {
    for (int i = 0; i < board.getEnemyCount(); i++) {
      Roamer enemy = board.getEnemy(i);
      // Drawn unclipped; the old position is cleaned up because the board marks the cells an enemy
      // leaves dirty.
      g.drawImage(enemyImage, 0 + enemy.x * 3, enemy.y * 3, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void paint(Graphics g)
  {
    drawBoard(bufferGraphics);
    drawEnemies(bufferGraphics);
    drawPlayer(bufferGraphics);
    // Kills, claims and resets set the flag, so the bar is redrawn after each of them and skipped
    // on other frames.
    if (board.isRepaintNeeded()) {
      drawHud(bufferGraphics);
      board.clearRepaintFlag();
    }
    g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }
  public void commandAction(Command c, Displayable d) {}
  public void onPause() {}

  /**
   * On game over every key except -7 restarts, so -7 still opens the menu. Keypad 2/4/6/8 and the
   * negative codes steer; keypad 5, -5 and 8 stop.
   */
  protected void keyPressed(int keyCode) { if ((gameOver) && (keyCode != -7)) {
      restartGame();
    }
    else switch (keyCode)
      {
      case -7:
        captureMidlet.showMenu();
        break;
      // Direction codes follow the board: 0 stop, 1 left, 2 right, 3 up, 4 down.
      case -5:
      case 8:
      case KEY_NUM5:
        board.setDirection((byte)0);
        break;
      case -4:
      case KEY_NUM6:
        board.setDirection((byte)2);
        break;
      case -3:
      case KEY_NUM4:
        board.setDirection((byte)1);
        break;
      case -2:
      case KEY_NUM8:
        board.setDirection((byte)4);
        break;
      case -1:
      case KEY_NUM2:
        board.setDirection((byte)3);
      }
  }

  final boolean isGameOver()
  {
    return gameOver;
  }

  /**
   * serviceRepaints blocks until paint has run, so each tick is drawn before the state is checked.
   * The best score is written only when the final score beats the stored one, and the board record
   * is rewritten whenever a kill or claim changed it.
   */
  private void gameTick() {
    if (!gameOver)
    {
      board.tick();

      repaint();

      serviceRepaints();

      if (board.getState() == 4) {
        gameOver = true;
        if (loadTopScore() < board.getScore())
          saveTopScore(board.getScore());
      }
      if (board.isBoardChanged())
        saveBoard();
    }
  }

  /**
   * Fixed 150 ms frame that sleeps only for the time the tick left over. A slow tick gets no
   * sleep. A loop whose thread is no longer the screen's ends, even when a new one already runs.
   */
  public void run() {
    long startTime = System.currentTimeMillis();
    long timeElapsed;
    while (thread == Thread.currentThread())
    {
      gameTick();


      // startTime is reset after the sleep, so the next measurement covers only the following
      // tick; a 40 ms tick sleeps 110 ms.
      timeElapsed = System.currentTimeMillis() - startTime;

      if (timeElapsed < 150L) {
        try {
          Thread.sleep(150L - timeElapsed);
        } catch (InterruptedException ie) {
          ;
        }
      }
      startTime = System.currentTimeMillis();
    }
  }

  /**
   * Opens the store without creating it and returns its first record, or null when the store is
   * missing or empty or any store error occurs. A store that was opened is closed in the finally
   * block.
   */
  static final byte[] readRecord(String recordName)
  {
    byte[] rec = null;
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore(recordName, false);



      RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
      if (re.hasNextElement()) {
        int recordId = re.nextRecordId();
        rec = recordStore.getRecord(recordId);
      }
    }
    catch (RecordStoreException rse) {}
    finally
    {
      if (recordStore != null)
        try {
          recordStore.closeRecordStore();
        } catch (RecordStoreException rses) {
          recordStore = null;
        }
    }
    return rec;
  }

  final boolean loadBoard()
  {
    byte[] rec = readRecord("Capture_Board");
    // Only a record of exactly the 625 bytes saveState writes is accepted; anything else leaves
    // the board untouched and reports failure.
    if ((rec != null) && (rec.length == 625)) {
      board.loadState(rec);
      return true;
    }
    System.err.println("loadBoardFromRecordStore failed; record == NULL? " + (rec == null));
    return false;
  }

  final boolean saveBoard()
  {
    System.err.println("writeBoardToRecordStore()");
    return writeRecord("Capture_Board", board.saveState());
  }

  static final boolean saveTopScore(int score) {
    byte[] topScore = new byte[4];
    Board.writeInt(topScore, 0, score);
    return writeRecord("Capture_TopScore", topScore);
  }

  /**
   * Creates the store if needed, then overwrites its first record or adds one to an empty store,
   * so each store keeps a single record. Returns false if opening, writing or closing fails.
   */
  static final boolean writeRecord(String recordName, byte[] record) {
    System.err.println("writeBoardToRecordStore()");
    boolean result = false;
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(recordName, true);
      if (recordStore != null) {
        RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
        if (re.hasNextElement())
          recordStore.setRecord(re.nextRecordId(), record, 0, record.length);
        else {
          recordStore.addRecord(record, 0, record.length);
        }
        result = true;
      }
    } catch (RecordStoreNotOpenException ex) {
      result = false;
    } catch (RecordStoreNotFoundException ex) {
      result = false;
    } catch (RecordStoreFullException ex) {
      result = false;
    } catch (RecordStoreException ex) {
      result = false;
    }
    finally
    {
      // A failed write still closes the store it opened.
      if (recordStore != null)
        try {
          recordStore.closeRecordStore();
        } catch (RecordStoreException rses) {
          result = false;
        }
    }

    return result;
  }

  /**
   * Returns 0 when no 4-byte record exists, so the first positive final score is always saved.
   */
  static final int loadTopScore() {
    byte[] rec = readRecord("Capture_TopScore");
    int score = 0;
    if ((rec != null) && (rec.length == 4)) {
      score = Board.readInt(rec, 0);
    }
    return score;
  }
}
