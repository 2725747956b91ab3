/**
 * A moving piece, the player or an enemy: its cell and its step of -1, 0 or 1 on each axis.
 */
public class Roamer
{
  int x;
  int y;
  int dx;
  int dy;

  /**
   * Writes x, y, dx and dy as one signed byte each and returns the position after them.
   */
  public int writeTo(byte[] buf, int pos)
  {
    buf[(pos++)] = (byte)x;
    buf[(pos++)] = (byte)y;
    buf[(pos++)] = (byte)dx;
    buf[(pos++)] = (byte)dy;
    return pos;
  }

  public int readFrom(byte[] buf, int pos)
  {
    x = buf[(pos++)];
    y = buf[(pos++)];
    dx = buf[(pos++)];
    dy = buf[(pos++)];
    return pos;
  }
}
