/**
 * A cell's column and row on the board.
 */
public class CellPoint
{
  int x;
  int y;

  CellPoint(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
}
