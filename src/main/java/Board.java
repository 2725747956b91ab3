/*
 * Runs a 32 by 18 grid of 576 byte cells holding bit flags, plus a player, up to 8 enemies, score,
 * lives and level. Callers set a direction and call tick, which moves the player and then every
 * enemy; each move sets per-cell dirty flags that a renderer reads and clears. When the player's
 * trail reaches claimed ground, a flood fill from each enemy finds the region that stays open and
 * the rest is claimed, scored and may start the next level. saveState and loadState turn the whole
 * state into and out of a fixed 625-byte record.
 */
import java.util.Random;

public class Board
{
  static final int[] deltaX = {1, -1, 0, 0};
  static final int[] deltaY = {0, 0, 1, -1};
  public boolean isRepaintNeeded()
  {
    return repaintNeeded;
  }

  public void clearRepaintFlag()
  {
    repaintNeeded = false;
  }

  /**
   * Reads fields in the order saveState writes them: cells, player, enemy count, eight enemy
   * slots, four flag bytes, then score and lives as big-endian ints. Slots at or past the stored
   * count only advance pos by 4 and leave enemies[i] as it was, but only the first enemyCount
   * entries are ever used. Ends by marking every cell dirty so the whole loaded grid is repainted.
   */
  public final void loadState(byte[] recordData)
  {
    int pos = 0;
    for (pos = 0; pos < 576; pos++) {
      cells[pos] = recordData[pos];
    }
    pos = player.readFrom(recordData, pos);
    enemyCount = recordData[(pos++)];
    for (int i = 0; i < 8; i++) {
      if (i < enemyCount) {
        enemies[i] = new Roamer();
        pos = enemies[i].readFrom(recordData, pos);
      } else {
        pos += 4;
      }
    }
    drawingTrail = (recordData[(pos++)] != 0);state = recordData[(pos++)];level = recordData[(pos++)];percentCleared = recordData[(pos++)];
    score = readInt(recordData, pos);
    pos += 4;
    lives = readInt(recordData, pos);

    markAllDirty();
  }

  /**
   * Builds the 625-byte record loadState expects and clears boardChanged, so the screen saves
   * again only after the next kill or claim. An empty enemy slot still advances pos by 4, which
   * keeps the trailing fields at the same offsets whatever the enemy count, provided each written
   * enemy also takes 4 bytes.
   */
  public byte[] saveState()
  {
    System.err.println("createGameStateRecord(). BOARD_RECORD_SIZE = 625");
    byte[] buf = new byte[625];
    int pos = 0;
    for (pos = 0; pos < 576; pos++) {
      buf[pos] = cells[pos];
    }
    pos = player.writeTo(buf, pos);

    buf[(pos++)] = (byte)enemyCount;
    for (int i = 0; i < 8; i++) {
      if (enemies[i] != null)
        pos = enemies[i].writeTo(buf, pos);
      else {
        pos += 4;
      }
    }
    buf[(pos++)] = (drawingTrail ? (byte)1 : (byte)0);buf[(pos++)] = state;buf[(pos++)] = (byte)level;buf[(pos++)] = (byte)percentCleared;writeInt(buf, pos, score);
    pos += 4;
    writeInt(buf, pos, lives);

    boardChanged = false;return buf;
  }

  /**
   * Cells stay all zero and state stays 0 until resetGame or loadState fills them.
   */
  Board()
  {
    player = new Roamer();
    rng = new Random();


    facing = 2;
    repaintNeeded = true;
  }

  public byte getState()
  {
    return state;
  }

  public boolean isBoardChanged()
  {
    return boardChanged;
  }

  public void resetGame()
  {
    score = 0;lives = 5;
    startLevel(0);

    // startLevel leaves state at 2; it is set to 1 here instead.
    state = 1;
    repaintNeeded = true;
  }

  public int getFacing()
  {
    return facing;
  }

  public int getCell(int idx)
  {
    return cells[idx];
  }

  public int getLives()
  {
    return lives;
  }

  public int getScore()
  {
    return score;
  }

  public int getLevel()
  {
    return level;
  }

  /**
   * Row-major with 32 cells per row and no range check: (3, 2) gives 3 + 64 = 67. Code that steps
   * to a neighbour tests inBounds before indexing.
   */
  public int cellIndex(int x, int y)
  {
    return x + y * 32;
  }

  public boolean isDirty(int idx)
  {
    return dirty[idx];
  }

  public void clearDirty(int idx)
  {
    dirty[idx] = false;
  }

  public void markAllDirty()
  {
    for (int i = 0; i < 576; i++)
      dirty[i] = true;
  }

  /**
   * Marks each enemy's old and new cell dirty, because the renderer repaints only dirty cells and
   * would otherwise leave the enemy drawn at its old place. An enemy landing on a cell with the
   * player or trail bit kills the player and the loop returns at once, so later enemies do not
   * move this tick.
   */
  private boolean moveEnemies()
  {
    for (int i = 0; i < enemyCount; i++) {
      dirty[cellIndex(enemies[i].x, enemies[i].y)] = true;
      moveEnemy(enemies[i], false);
      dirty[cellIndex(enemies[i].x, enemies[i].y)] = true;
      byte cell = cells[cellIndex(enemies[i].x, enemies[i].y)];
      if (((cell & 0x2) != 0) || ((cell & 0x4) != 0))
      {
        System.err.println("moveXonicses -> killPlayer. Tail? " + ((cell & 0x4) != 0));
        killPlayer();
        drawingTrail = false;
        return true;
      }
    }

    return false;
  }

  /**
   * pendingDirection 0 stops and 1 to 4 pick left, right, up and down; it stays set, so the player
   * steps every tick until another key. Stepping onto unclaimed ground starts a trail, later steps
   * mark the cell left behind as trail, entering a trail cell kills, and reaching claimed ground
   * while drawing claims the enclosed area. Example: from (0, 5) heading right, (1, 5) is
   * unclaimed, so drawingTrail turns on; the next step marks cell 161 as trail.
   */
  private boolean movePlayer()
  {
    switch (pendingDirection)
    {
    case 0:
      player.dx = 0;
      player.dy = 0;
      break;
    case 1:
      player.dx = -1;
      player.dy = 0;
      facing = 1;
      break;
    case 2:
      player.dx = 1;
      player.dy = 0;
      facing = 2;
      break;
    case 3:
      player.dx = 0;
      player.dy = -1;
      facing = 3;
      break;
    case 4:
      player.dx = 0;
      player.dy = 1;
      facing = 4;
    }

    int x = player.x + player.dx;
    int y = player.y + player.dy;
    int newCellIdx = cellIndex(x, y);
    int prevCellIdx = cellIndex(player.x, player.y);

    dirty[prevCellIdx] = true;


    // Off the grid the player stops but pendingDirection is kept, so the same direction keeps
    // pushing against the edge without moving.
    if (!inBounds(x, y)) {
      player.dx = 0;
      player.dy = 0;
    } else {
      cells[prevCellIdx] = ((byte)(cells[prevCellIdx] & 0xFFFFFFFD));
      if (drawingTrail) {
        // When standing still, prev and new are the same cell; marking it would put a trail bit
        // under the player and the check below would then kill it.
        if (prevCellIdx != newCellIdx) {
          cells[prevCellIdx] = ((byte)(cells[prevCellIdx] | 0x4));
        }
        if ((cells[newCellIdx] & 0x4) != 0) {
          System.err.println("movePlayer -> killPlayer");
          killPlayer();
          drawingTrail = false;
          return true;
        }
        if ((cells[newCellIdx] & 0x1) == 0) {
          claimEnclosedArea();
          // State 2 means a new level was started, which already put the player back at (0, 0);
          // returning here keeps the old move from being applied on top.
          if (state == 2) {
            return true;
          }

        }
      }
      else if ((cells[newCellIdx] & 0x1) != 0) {
        drawingTrail = true;
      }

      player.x = x;
      player.y = y;

      cells[newCellIdx] = ((byte)(cells[newCellIdx] | 0x2));
      dirty[newCellIdx] = true;
    }

    return false;
  }

  private void clearTrailFlags()
  {
    for (int i = 0; i < 576; i++)
      if ((cells[i] & 0x4) != 0) {
        dirty[i] = true;
        cells[i] = ((byte)(cells[i] & 0xFFFFFFFB));
      }
  }

  /**
   * State becomes 4 once lives reach zero or below, otherwise 3, which the next tick turns back to
   * 1. Clears the player bit and the whole trail and returns the player to (0, 0); callers reset
   * drawingTrail themselves.
   */
  private void killPlayer()
  {
    lives -= 1;
    if (lives <= 0) state = 4; else {
      state = 3;
    }
    int idx = cellIndex(player.x, player.y);
    cells[idx] = ((byte)(cells[idx] & 0xFFFFFFFD));
    dirty[idx] = true;
    clearTrailFlags();

    resetPlayer();

    boardChanged = true;
    repaintNeeded = true;
  }

  public int getEnemyCount()
  {
    return enemyCount;
  }

  public Roamer getEnemy(int idx)
  {
    return enemies[idx];
  }

  /**
   * (0, 0) is a border corner, which startLevel leaves claimed, so the player restarts outside the
   * unclaimed area with nothing pending.
   */
  private void resetPlayer()
  {
    player.x = (player.y = 0);
    player.dx = (player.dy = 0);
    facing = 2;
    pendingDirection = 0;

    facing = 1;

    cells[cellIndex(player.x, player.y)] = ((byte)(cells[cellIndex(player.x, player.y)] | 0x2));
  }

  /**
   * Rebuilds the grid, returns the player to (0, 0) and places enemies at random cells with x 1 to
   * 30 and y 1 to 16, inside the claimed border, each moving diagonally by plus or minus 1 per
   * axis. Each start cell gets bit 0x8, and everything is marked dirty for a full repaint.
   */
  private void startLevel(int lvl)
  {
    System.err.println("startLevel " + lvl);
    state = 2;
    drawingTrail = false;
    percentCleared = 24;
    level = lvl;

    for (int x = 0; x < 32; x++) {
      boolean xedge = !((x >= 1) && (x < 31));
      for (int y = 0; y < 18; y++) {
        boolean yedge = !((y >= 1) && (y < 17));
        int idx = cellIndex(x, y);

        // the border starts claimed, the interior unclaimed
        if ((xedge) || (yedge))
        {
          cells[idx] = 0;
        } else {
          cells[idx] = 1;
        }
      }
    }


    resetPlayer();

    enemyCount = enemyCountForLevel(level);

    for (int i = 0; i < enemyCount; i++)
    {
      enemies[i] = new Roamer();
      enemies[i].x = (Math.abs(rng.nextInt()) % 30 + 1);
      enemies[i].y = (Math.abs(rng.nextInt()) % 16 + 1);

      enemies[i].dx = ((Math.abs(rng.nextInt()) % 2 == 0) ? 1 : -1);
      enemies[i].dy = ((Math.abs(rng.nextInt()) % 2 == 0) ? 1 : -1);
      cells[cellIndex(enemies[i].x, enemies[i].y)] = ((byte)(cells[cellIndex(enemies[i].x, enemies[i].y)] | 0x8));
    }

    markAllDirty();
  }

  /**
   * Runs the player before the enemies. The booleans both moves return are ignored, so enemies
   * still move on the tick the player dies or a level starts, and the result is always 1.
   */
  public int tick()
  {
    if ((state == 3) || (state == 2)) {
      state = 1;
    }
    movePlayer();
    moveEnemies();
    return 1;
  }

  public void setDirection(byte direction)
  {
    pendingDirection = direction;
  }

  public int getPlayerX()
  {
    return player.x;
  }

  public int getPlayerY()
  {
    return player.y;
  }

  private boolean inBounds(int x, int y)
  {
    return (x >= 0) && (x < 32) && (y >= 0) && (y < 18);
  }

  /**
   * Integer division runs left to right: area 100 gives 10000 / 12500 = 0, plus 200 / 5 = 40; area
   * 200 gives 3 * 2 + 80 = 86.
   */
  private int bonusFor(int area)
  {
    return area * area / 12500 * 2 + area * 2 / 5;
  }

  private int extraLifeStep() { return 350; }

  private void advanceLevel()
  {
    startLevel(level + 1);
  }

  /**
   * Levels 0 to 4 get 1 to 5 enemies; from level 5 a random 3 to 6, within the 8 enemy slots.
   */
  private int enemyCountForLevel(int level)
  {
    return level < 5 ? level + 1 : Math.abs(rng.nextInt()) % 4 + 3;
  }

  /**
   * Clears every flood mark, then fills from each enemy through unclaimed, non-trail cells,
   * marking them 0x20; an enemy already inside a marked region starts no new fill. The sweep below
   * keeps marked cells unclaimed and claims every other unclaimed cell, the trail included,
   * counting each as area. Score grows by bonusFor(area), a life is added per 350-point boundary
   * crossed, and 70 percent claimed starts the next level.
   */
  private void claimEnclosedArea() {
    System.err.println("deshroudArea()");
    drawingTrail = false;
    pendingDirection = 0;

    for (int i = 0; i < 576; i++)
      cells[i] = ((byte)(cells[i] & 0xFFFFFFDF));
    int pos;
    // flood-fill from every enemy to mark the area that stays unclaimed
    for (int i = 0; i < enemyCount; i++) {
      pos = cellIndex(enemies[i].x, enemies[i].y);
      if ((cells[pos] & 0x20) == 0)
      {

        int queueBegin = 0;
        int queueEnd = 1;

        int idx = 0;

        floodQueue[0] = new CellPoint(enemies[i].x, enemies[i].y);

        // floodQueue is a ring of 576 slots. A cell is marked when dequeued rather than when
        // queued, so the same cell may be queued from several neighbours and is skipped once its
        // mark is set.
        while (queueBegin != queueEnd)
        {
          idx = cellIndex(floodQueue[queueBegin].x, floodQueue[queueBegin].y);


          if ((cells[idx] & 0x20) == 0)
          {
            cells[idx] = ((byte)(cells[idx] | 0x20));

            for (int dir = 0; dir < 4; dir++) {
              CellPoint p = new CellPoint(floodQueue[queueBegin].x + deltaX[dir], floodQueue[queueBegin].y + deltaY[dir]);

              if (inBounds(p.x, p.y)) {
                int neighbourIdx = cellIndex(p.x, p.y);

                if (((cells[neighbourIdx] & 0x1) != 0) && ((cells[neighbourIdx] & 0x4) == 0) && ((cells[neighbourIdx] & 0x20) == 0))
                {
                  floodQueue[queueEnd] = p;
                  queueEnd = (queueEnd + 1) % 576;
                }
              }
            }
          }
          queueBegin = (queueBegin + 1) % 576;
        }
      }
    }

    int area = 0;
    int covered = 0;

    for (int i = 0; i < 576; i++)
    {
      // Trail cells are still unclaimed underneath, so with the trail bit gone they fall into the
      // branch that claims them.
      if ((cells[i] & 0x4) != 0) {
        cells[i] = ((byte)(cells[i] & 0xFFFFFFFB));
        cells[i] = ((byte)(cells[i] & 0xFFFFFFDF));
      }

      if ((cells[i] & 0x20) != 0)
      {
        cells[i] = ((byte)(cells[i] & 0xFFFFFFDF));
      } else if ((cells[i] & 0x1) != 0) {
        cells[i] = ((byte)(cells[i] & 0xFFFFFFFE));
        dirty[i] = true;
        area++;
      }

      if ((cells[i] & 0x1) == 0) {
        covered++;
      }
    }

    int add = bonusFor(area);
    // Example: score 300 plus 86 gives 386 / 350 - 300 / 350 = 1 - 0, so one extra life.
    lives += (score + add) / extraLifeStep() - score / extraLifeStep();
    score += add;

    // Example: 404 claimed cells give 40400 / 576 = 70 and advance; 403 give 69 and do not.
    percentCleared = (100 * covered / 576);
    if (100 * covered / 576 >= 70)
      advanceLevel();
    boardChanged = true;
    repaintNeeded = true;
    System.err.println("deshroudArea() exit");
  }

  boolean isFilled(int x, int y) {
    int i = cellIndex(x, y);
    return (cells[i] & 0x1) != 0;
  }

  /**
   * Bounces off the grid edge and, axis by axis, off claimed cells, or off unclaimed cells when
   * onClaimedGround is true. The diagonal is checked only when neither axis blocks, and then both
   * directions flip. The step is taken only if the cell ahead after bouncing is open.
   */
  private void moveEnemy(Roamer enemy, boolean onClaimedGround)
  {
    CellPoint xc = new CellPoint(enemy.x + enemy.dx, enemy.y);
    CellPoint yc = new CellPoint(enemy.x, enemy.y + enemy.dy);
    // moveEnemies passes false, so a neighbour blocks when it is claimed (isFilled false) or off
    // the grid, which keeps enemies on unclaimed ground.
    boolean xBlocked = !inBounds(xc.x, xc.y) ? true : isFilled(xc.x, xc.y) == onClaimedGround;
    boolean yBlocked = !inBounds(yc.x, yc.y) ? true : isFilled(yc.x, yc.y) == onClaimedGround;
    if (xBlocked || yBlocked) {
      enemy.dx = (xBlocked ? -enemy.dx : enemy.dx);
      enemy.dy = (yBlocked ? -enemy.dy : enemy.dy);
    } else {
      CellPoint dc = new CellPoint(enemy.x + enemy.dx, enemy.y + enemy.dy);
      boolean diagonalBlocked = !inBounds(dc.x, dc.y) ? true : isFilled(dc.x, dc.y) == onClaimedGround;
      if (diagonalBlocked) {
        enemy.dx = (-enemy.dx);
        enemy.dy = (-enemy.dy);
      }
    }

    // Example: at (5, 5) moving (1, 1) with (6, 5) claimed, dx flips to -1 and the enemy steps to
    // (4, 6) only if that cell is unclaimed; otherwise it stays put this tick.
    CellPoint nc = new CellPoint(enemy.x + enemy.dx, enemy.y + enemy.dy);
    if (inBounds(nc.x, nc.y)) {
      if (isFilled(nc.x, nc.y) != onClaimedGround) {
        enemy.x += enemy.dx;
        enemy.y += enemy.dy;
      }
    }
  }

  /**
   * Big-endian, high byte first, matching readInt.
   */
  public static final void writeInt(byte[] buf, int pos, int value)
  {
    buf[(pos + 0)] = ((byte)(value >> 24 & 0xFF));
    buf[(pos + 1)] = ((byte)(value >> 16 & 0xFF));
    buf[(pos + 2)] = ((byte)(value >> 8 & 0xFF));
    buf[(pos + 3)] = ((byte)(value >> 0 & 0xFF));
  }

  /**
   * Each byte is masked with 0xFF before shifting so a negative byte cannot sign-extend over
   * higher bits; bytes 0, 0, 1, 0x2C read as 300.
   */
  public static final int readInt(byte[] b, int off) {
    return (b[(off + 0)] & 0xFF) << 24 | (b[(off + 1)] & 0xFF) << 16 | (b[(off + 2)] & 0xFF) << 8 | b[(off + 3)] & 0xFF;
  }

  private Roamer player;
  private byte pendingDirection;
  /**
   * Holds 1 to 4; the screen uses facing - 1 as a sprite frame.
   */
  private byte facing;
  private int enemyCount;
  private Roamer[] enemies = new Roamer[8];

  // cell bits: 0x1 unclaimed, 0x2 player, 0x4 trail, 0x8 enemy start, 0x20 flood-fill mark
  private byte[] cells = new byte[576];
  /**
   * Per-cell repaint flags set by the board and cleared by the renderer once it has drawn the
   * cell.
   */
  private boolean[] dirty = new boolean[576];

  private CellPoint[] floodQueue = new CellPoint[576];
  private boolean drawingTrail;
  /**
   * 0 until a game is reset or loaded, 1 after resetGame, 2 set by startLevel, 3 after a lost life
   * with lives left, 4 once lives reach zero; tick turns 2 and 3 into 1.
   */
  private byte state;


  private int score;
  private int lives;
  private int percentCleared;
  private int level;
  /**
   * Set by a kill or claim and cleared by saveState; the screen saves the record while it is set.
   */
  private boolean boardChanged;
  private boolean repaintNeeded;
  private Random rng;
}
