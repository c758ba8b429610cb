/**
 * One segment in map pixels with its color code: 0 hidden, 1–3 drawn.
 */
class TrafLine
{
  public int x1 = 0;
  public int y1 = 0;
  public int x2 = 0;
  public int y2 = 0;
  public int color = 0;
}
