package app.geometry;

public class Point2 {

  private int x;
  private int y;

  public Point2() {
    this(0, 0);
  }

  public Point2(final Point2 point) {
    this(point.x, point.y);
  }

  public Point2(final int xnew, final int ynew) {
    this.x = xnew;
    this.y = ynew;
  }

  /**
   * @return the x
   */
  public int getX() {
    return x;
  }

  /**
   * @return the y
   */
  public int getY() {
    return y;
  }

  public void set(final int xnew, final int ynew) {
    this.x = xnew;
    this.y = ynew;
  }

  /**
   * Copies the fields, so later changes to the source do not affect this point.
   */
  public void copyFrom(final Point2 point2) {
    x = point2.x;
    y = point2.y;
  }

  /**
   * Sets the x value
   *
   * @param x the x to set
   */
  public void setX(final int x) {
    this.x = x;
  }

  /**
   * Sets the y value
   *
   * @param y the y to set
   */
  public void setY(final int y) {
    this.y = y;
  }

  public void offset(final int dx, final int dy) {
    // Plain int addition; results past the int range wrap around.
    x += dx;
    y += dy;
  }

  @Override
  public String toString() {
    // Format is "[x,y]", e.g. "[3,-4]".
    return new String("[" + x + "," + y + "]");
  }

}
