/*
 * Tests Board's movement, trail, claiming, level and save rules by loading hand-built 625-byte
 * records and stepping them with tick. record takes a fresh board's saved record and overwrites
 * only the enemy count and entries; dyingRecord then moves the player and lays a trail; load feeds
 * a record back through loadState. walk sets one direction and ticks repeatedly, and cell reads a
 * cell's flag byte, where these tests treat 0x1 as unclaimed, 0x2 as the player's cell and 0x4 as
 * trail.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Board's rules, driven on a Board directly. Enemies are placed through a 625-byte record, since
 * startLevel places them at random.
 */
public class BoardTest
{
  // Offsets in the 625-byte board record.
  static final int PLAYER = 576;
  static final int ENEMY_COUNT = 580;
  static final int ENEMIES = 581;
  static final int TRAIL = 613;
  static final int SCORE = 617;
  static final int LIVES = 621;

  /** A fresh level-1 board's record with the given enemies, each {x, y, dx, dy}. */
  static byte[] record(int[]... enemies)
  {
    Board board = new Board();
    board.resetGame();
    byte[] rec = board.saveState();
    // The count is one byte; enemy slots past it keep whatever the saved board held.
    rec[ENEMY_COUNT] = (byte)enemies.length;
    for (int i = 0; i < enemies.length; i++) {
      for (int j = 0; j < 4; j++) {
        rec[ENEMIES + 4 * i + j] = (byte)enemies[i][j];
      }
    }
    return rec;
  }

  /**
   * The player stands at (5, 5) drawing a trail down from (5, 1); the enemy at (6, enemyY) steps
   * down-left, so from row 3 it lands on the trail and from row 4 on the player.
   */
  static byte[] dyingRecord(int enemyY, int lives, int score)
  {
    byte[] rec = record(new int[] {6, enemyY, -1, 1});
    // The saved board marks the player at (0, 0); that flag is cleared here and set again at (5,
    // 5) below, to match the player bytes.
    rec[0] &= ~0x2;
    for (int y = 1; y < 5; y++) {
      rec[y * 32 + 5] |= 0x4;
    }
    rec[5 * 32 + 5] |= 0x2;
    rec[PLAYER] = 5;
    rec[PLAYER + 1] = 5;
    rec[TRAIL] = 1;
    Board.writeInt(rec, SCORE, score);
    Board.writeInt(rec, LIVES, lives);
    return rec;
  }

  static Board load(byte[] rec)
  {
    Board board = new Board();
    board.loadState(rec);
    return board;
  }

  /**
   * Direction codes as these tests show them: 1 steps left, 2 right, 3 up, 4 down, repeated on
   * each tick.
   */
  private static void walk(Board board, int direction, int steps)
  {
    board.setDirection((byte)direction);
    for (int i = 0; i < steps; i++) {
      board.tick();
    }
  }

  private static int cell(Board board, int x, int y)
  {
    return board.getCell(board.cellIndex(x, y));
  }

  @Test
  public void savedBoardLoadsBackToTheSameRecord()
  {
    Board board = load(record(new int[] {10, 8, -1, -1}));
    walk(board, 2, 2);
    byte[] saved = board.saveState();
    assertEquals(625, saved.length);

    Board copy = load(saved);
    assertArrayEquals(saved, copy.saveState());
    assertEquals(8, copy.getEnemy(0).x);
    assertEquals(6, copy.getEnemy(0).y);
    assertEquals(-1, copy.getEnemy(0).dx);
    assertEquals(-1, copy.getEnemy(0).dy);
    assertEquals(2, copy.getPlayerX());
  }

  @Test
  public void playerSteersLaysATrailAndDiesOnIt()
  {
    // The enemy starts far from the player's path so only the player's own moves matter.
    Board board = load(record(new int[] {25, 8, 1, 1}));
    walk(board, 1, 1);
    assertEquals("a step off the grid only stops", 0, board.getPlayerX());
    walk(board, 2, 1);
    assertEquals(1, board.getPlayerX());
    assertEquals(0, cell(board, 0, 0) & 0x4);

    walk(board, 4, 2);
    assertEquals(2, board.getPlayerY());
    assertEquals("the first unclaimed cell left becomes trail", 0x4, cell(board, 1, 1) & 0x4);

    // Stepping up from (1, 2) lands on the player's own trail at (1, 1): a life goes, state 3
    // follows, the player returns to (0, 0) and the trail is wiped.
    walk(board, 3, 1);
    assertEquals(4, board.getLives());
    assertEquals(3, board.getState());
    assertEquals(0, board.getPlayerX());
    assertEquals(0, board.getPlayerY());
    assertEquals(0, cell(board, 1, 1) & 0x4);
  }

  /** Walks a trail down column 5 from the top border to the bottom one. */
  private static Board claimLeftOfColumnFive(byte[] rec)
  {
    Board board = load(rec);
    // Right 5 reaches (5, 0) on the top border; down 17 lays trail on rows 1 to 16 and ends on the
    // bottom border at row 17.
    walk(board, 2, 5);
    walk(board, 4, 17);
    return board;
  }

  @Test
  public void returningToClaimedGroundClaimsTheEnclosedAreaAndAddsALifePer350()
  {
    byte[] rec = record(new int[] {25, 8, 1, 1});
    Board.writeInt(rec, SCORE, 340);
    Board board = claimLeftOfColumnFive(rec);

    assertEquals(5, board.getPlayerX());
    assertEquals(17, board.getPlayerY());
    // 64 enclosed cells and 16 trail cells: 80 * 2 / 5 = 32.
    assertEquals(372, board.getScore());
    // Score passes 350 (340 to 372), so lives rise from the starting 5 to 6.
    assertEquals(6, board.getLives());
    assertEquals(0, cell(board, 3, 8) & 0x1);
    assertEquals(0, cell(board, 5, 8) & 0x5);
    assertTrue("the enemy's side stays unclaimed", board.isFilled(20, 8));
    assertTrue(board.isBoardChanged());
  }

  @Test
  public void claimingSeventyPercentStartsTheNextLevel()
  {
    byte[] rec = record(new int[] {25, 8, 1, 1});
    // Pre-claims columns 6 to 20, so the claim left of column five takes the board past the
    // level's threshold.
    for (int x = 6; x <= 20; x++) {
      for (int y = 1; y <= 16; y++) {
        rec[y * 32 + x] &= ~0x1;
      }
    }
    Board board = claimLeftOfColumnFive(rec);

    assertEquals(2, board.getState());
    assertEquals(1, board.getLevel());
    assertEquals(2, board.getEnemyCount());
    assertEquals(0, board.getPlayerX());
    assertEquals(0, board.getPlayerY());
    assertTrue(board.isFilled(3, 8));
    // The claim's 32 points carry into the next level rather than being reset.
    assertEquals(32, board.getScore());
  }

  @Test
  public void enemiesMoveDiagonallyAndBounce()
  {
    byte[] rec = record(new int[] {10, 8, 1, 1}, new int[] {30, 8, 1, 1}, new int[] {14, 8, 1, 1});
    // Claims (15, 9), the cell the third enemy would step into, so it reverses both steps and goes
    // to (13, 7); the enemy at column 30 only flips dx at the edge.
    rec[9 * 32 + 15] &= ~0x1;
    Board board = load(rec);
    board.tick();

    Roamer free = board.getEnemy(0);
    assertEquals(11, free.x);
    assertEquals(9, free.y);
    Roamer atEdge = board.getEnemy(1);
    assertEquals(29, atEdge.x);
    assertEquals(9, atEdge.y);
    assertEquals(-1, atEdge.dx);
    assertEquals(1, atEdge.dy);
    Roamer atCorner = board.getEnemy(2);
    assertEquals(13, atCorner.x);
    assertEquals(7, atCorner.y);
  }

  @Test
  public void enemyOnTrailOrPlayerCostsALifeAndTheLastEndsTheGame()
  {
    Board board = load(dyingRecord(3, 5, 0));
    board.tick();
    assertEquals(4, board.getLives());
    assertEquals(3, board.getState());
    assertEquals(0, board.getPlayerX());
    assertEquals(0, board.getPlayerY());
    assertEquals(0, cell(board, 5, 4) & 0x4);

    // On the last life, the hit leaves lives at 0 and state 4 instead of 3.
    Board last = load(dyingRecord(4, 1, 0));
    last.tick();
    assertEquals(0, last.getLives());
    assertEquals(4, last.getState());
  }
}
