import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The MIDlet as the phone runs it: started once in MicroEmulator's headless runner with in-memory
 * record stores, then driven through its keys and menu in the order a player would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaptureTest
{
  private static Capture capture;
  private static Display display;
  private static GameScreen screen;
  private static Board board;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Capture"});
    capture = (Capture)MIDletBridge.getCurrentMIDlet();
    display = Display.getDisplay(capture);
    screen = current(GameScreen.class);
    Field field = GameScreen.class.getDeclaredField("board");
    field.setAccessible(true);
    board = (Board)field.get(screen);
  }

  /** Hands the key to the phone and waits until its event queue has passed it on. */
  private static void press(int keyCode) throws InterruptedException
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    settle();
  }

  private static void settle() throws InterruptedException
  {
    final CountDownLatch done = new CountDownLatch(1);
    display.callSerially(new Runnable() {
      public void run()
      {
        done.countDown();
      }
    });
    done.await(5, TimeUnit.SECONDS);
  }

  /** Opens the menu with the right soft key and waits for the stopped loop's last frame. */
  private static List openMenu() throws InterruptedException
  {
    Thread loop = screen.thread;
    press(-7);
    if (loop != null) {
      loop.join(1000);
    }
    return current(List.class);
  }

  /** Waits for the phone to show a screen of the given type. */
  private static <T> T current(Class<T> type) throws InterruptedException
  {
    for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
      Thread.sleep(20);
    }
    return type.cast(display.getCurrent());
  }

  /** Ends the game loop as Capture does and waits for its last frame. */
  private static void stopLoop(GameScreen gameScreen) throws InterruptedException
  {
    Thread loop = gameScreen.thread;
    gameScreen.thread = null;
    loop.join(1000);
  }

  private static void choose(List menu, String item)
  {
    menu.setSelectedIndex(Arrays.asList(items(menu)).indexOf(item), true);
    capture.commandAction(List.SELECT_COMMAND, menu);
  }

  private static String[] items(List menu)
  {
    ArrayList<String> items = new ArrayList<String>();
    for (int i = 0; i < menu.size(); i++) {
      items.add(menu.getString(i));
    }
    return items.toArray(new String[0]);
  }

  private static void waitForGameOver(GameScreen gameScreen) throws InterruptedException
  {
    for (int i = 0; i < 40 && !gameScreen.isGameOver(); i++) {
      Thread.sleep(50);
    }
  }

  /** Waits for game over, then ends the loop after the frame that saves it. */
  private static void finishGame(GameScreen gameScreen) throws InterruptedException
  {
    waitForGameOver(gameScreen);
    stopLoop(gameScreen);
  }

  /**
   * Builds a screen while the record stores are held, so its load waits, and counts the threads
   * it has started by then.
   */
  private static int threadsStartedBeforeLoad() throws Exception
  {
    Field field = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
    field.setAccessible(true);
    Object stores = field.get(MIDletBridge.getRecordStoreManager());
    // Threads the screen starts join its maker's group; the rest of the JVM's do not.
    ThreadGroup group = new ThreadGroup("screen");
    final GameScreen[] built = new GameScreen[1];
    Thread maker = new Thread(group, "maker") {
      public void run()
      {
        built[0] = new GameScreen(capture);
      }
    };
    int started;
    synchronized (stores) {
      maker.start();
      while (!Arrays.toString(maker.getStackTrace()).contains("readRecord")) {
        Thread.sleep(5);
      }
      started = group.enumerate(new Thread[8]) - 1;
    }
    maker.join();
    stopLoop(built[0]);
    return started;
  }

  private static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  private static int drawn(int colour)
  {
    Image image = Image.createImage(1, 1);
    Graphics g = image.getGraphics();
    g.setColor(colour);
    g.fillRect(0, 0, 1, 1);
    return pixel(image, 0, 0);
  }

  @Test
  public void a1_startShowsTheScreenWaitingOver()
  {
    assertSame(screen, display.getCurrent());
    assertTrue(screen.isGameOver());
    assertNull(GameScreen.readRecord("Capture_Board"));
  }

  @Test
  public void a2_anyKeyButTheRightSoftKeyStartsANewGame() throws InterruptedException
  {
    press(Canvas.KEY_NUM5);
    assertFalse(screen.isGameOver());
    assertEquals(0, board.getLevel());
    assertEquals(5, board.getLives());
    assertEquals(0, board.getScore());
    assertEquals(1, board.getEnemyCount());
    assertFalse(board.isFilled(31, 17));
    assertTrue(board.isFilled(1, 1));
  }

  @Test
  public void a3_keysSteerAndStop() throws InterruptedException
  {
    stopLoop(screen);
    // {key, x, y after one tick}: every stop key follows a move that would otherwise go on.
    int[][] steps = {{Canvas.KEY_NUM6, 1, 0}, {Canvas.KEY_NUM5, 1, 0}, {-3, 0, 0},
        {Canvas.KEY_NUM8, 0, 1}, {-5, 0, 1}, {-1, 0, 0}, {-4, 1, 0}, {8, 1, 0}, {Canvas.KEY_NUM4, 0, 0},
        {-2, 0, 1}, {Canvas.KEY_NUM2, 0, 0}};
    for (int[] step : steps) {
      press(step[0]);
      board.tick();
      assertEquals("key " + step[0], step[1], board.getPlayerX());
      assertEquals("key " + step[0], step[2], board.getPlayerY());
    }
  }

  @Test
  public void a4_paintDrawsBoardEnemiesPlayerAndHud() throws Exception
  {
    Image frame = Image.createImage(96, 65);
    screen.paint(frame.getGraphics());

    Roamer enemy = board.getEnemy(0);
    int freeX = enemy.x == 15 ? 16 : 15;
    assertEquals(drawn(16579150), pixel(frame, freeX * 3 + 1, 9 * 3 + 1));
    assertEquals(drawn(0), pixel(frame, 10 * 3 + 1, 1));
    assertEquals(pixel(Image.createImage("/capture.png"), 1, 1), pixel(frame, enemy.x * 3 + 1, enemy.y * 3 + 1));
    assertEquals(pixel(Image.createImage("/player.png"), 1, 1), pixel(frame, 1, 1));
    assertEquals(pixel(Image.createImage("/layout.png"), 1, 1), pixel(frame, 1, 55));
    boolean livesDrawn = false;
    for (int x = 13; x < 21; x++) {
      for (int y = 56; y < 65; y++) {
        livesDrawn |= pixel(frame, x, y) == drawn(0);
      }
    }
    assertTrue(livesDrawn);
  }

  @Test
  public void a5_menuContinuesStartsANewGameAndShowsTheTopScore() throws Exception
  {
    List menu = openMenu();
    assertArrayEquals(new String[] {"Continue", "New game", "Top score", "Exit"}, items(menu));
    assertNull(screen.thread);

    GameScreen.saveTopScore(777);
    choose(menu, "Top score");
    assertEquals("777", current(Alert.class).getString());

    choose(menu, "Continue");
    assertSame(screen, current(GameScreen.class));
    assertTrue(screen.thread.isAlive());
    // Continue chosen within the stopped loop's last frame still leaves a single loop.
    Thread loop = screen.thread;
    press(-7);
    choose(current(List.class), "Continue");
    loop.join(1000);
    assertFalse(loop.isAlive());
    press(-4);
    Thread.sleep(500);
    assertTrue(board.getPlayerX() > 0);

    choose(openMenu(), "New game");
    assertSame(screen, current(GameScreen.class));
    assertEquals(0, board.getPlayerX());
    assertEquals(5, board.getLives());
    assertTrue(screen.thread.isAlive());
  }

  @Test
  public void a6_gameOverSavesTheBoardAndTopScoreAndTheNextStartResumes() throws Exception
  {
    // No loop may tick a board that is still being loaded.
    assertEquals(0, threadsStartedBeforeLoad());

    GameScreen.saveTopScore(100);
    GameScreen.writeRecord("Capture_Board", BoardTest.dyingRecord(3, 1, 900));
    finishGame(new GameScreen(capture));
    byte[] saved = GameScreen.readRecord("Capture_Board");
    assertEquals(625, saved.length);
    assertEquals(0, Board.readInt(saved, BoardTest.LIVES));
    assertEquals(900, GameScreen.loadTopScore());

    GameScreen.writeRecord("Capture_Board", BoardTest.dyingRecord(3, 1, 50));
    finishGame(new GameScreen(capture));
    assertEquals(0, Board.readInt(GameScreen.readRecord("Capture_Board"), BoardTest.LIVES));
    assertEquals(900, GameScreen.loadTopScore());

    GameScreen.writeRecord("Capture_Board", new byte[624]);
    GameScreen refused = new GameScreen(capture);
    assertTrue(refused.isGameOver());
    refused.thread = null;
  }

  @Test
  public void a7_menuAfterGameOverOffersNoContinueAndExitEndsTheLoop() throws Exception
  {
    List menu = openMenu();
    board.loadState(BoardTest.dyingRecord(3, 1, 0));
    choose(menu, "Continue");
    waitForGameOver(screen);
    assertTrue(screen.isGameOver());

    menu = openMenu();
    assertArrayEquals(new String[] {"New game", "Top score", "Exit"}, items(menu));
    // The phone's event queue ends with the MIDlet, so there is nothing to wait for.
    choose(menu, "Exit");
    assertNull(screen.thread);
  }
}
