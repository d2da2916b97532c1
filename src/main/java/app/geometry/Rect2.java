package app.geometry;

public class Rect2 {

  private int left;
  private int top;
  private int width;
  private int height;

  public Rect2() {
    this(0, 0, 0, 0);
  }

  public Rect2(final Rect2 r) {
    this(r.left, r.top, r.width, r.height);
  }

  public Rect2(final int left, final int top, final int width, final int height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
  }

  public Rect2(final int w, final int h) {
    this(0, 0, w, h);
  }

  public Rect2(final Size s) {
    this(0, 0, s.getWidth(), s.getHeight());
  }

  /**
   * Strict comparisons exclude the edges, e.g. with left 0 and width 10 only x 1..9 count.
   */
  public boolean contains(final int x, final int y) {
    if (x > left && x < (left + width) && y > top && y < (top + height)) {
      return true;
    }
    return false;
  }

  /**
   * @return the height
   */
  public int getHeight() {
    return height;
  }

  /**
   * @return the width
   */
  public int getWidth() {
    return width;
  }

  /**
   * @return the left value
   */
  public int getLeft() {
    return left;
  }

  /**
   * @return the top
   */
  public int getTop() {
    return top;
  }

  /**
   * Returns true when both width and height are positive.
   */
  public boolean isEmpty() {
    return width > 0 && height > 0;
  }

  public boolean intersects(final Rect2 br) {
    final int tl0 = left;
    final int br0 = left + width;
    final int tb0 = top;
    final int bb0 = top + height;

    final int tl1 = br.left;
    final int tt1 = br.top;
    final int br1 = br.left + br.width;
    final int bb1 = br.top + br.height;

    // Inclusive comparisons, so rectangles touching at an edge or corner count as intersecting,
    // unlike contains.
    return br1 >= tl0 && tl1 <= br0 && bb1 >= tb0 && tt1 <= bb0;
  }

  /**
   * Values are stored as given; negative width or height are not rejected.
   */
  public void set(final int left, final int top, final int width, final int height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
  }

  public void copyFrom(final Rect2 rect) {
    set(rect.left, rect.top, rect.width, rect.height);
  }

  /**
   * Sets the h value
   *
   * @param height the h to set
   */
  public void setHeight(final int height) {
    this.height = height;

  }

  public void setSize(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  public void setSize(final Size size) {
    setSize(size.getWidth(), size.getHeight());
  }

  /**
   * Sets the width
   *
   * @param width the width to set
   */
  public void setWidth(final int width) {
    this.width = width;
  }

  /**
   * Sets the left value
   *
   * @param left the l to set
   */
  public void setLeft(final int left) {
    this.left = left;
  }

  /**
   * Sets the top
   *
   * @param top the top to set
   */
  public void setTop(final int top) {
    this.top = top;
  }

  public void offset(final int x, final int y) {
    this.left += x;
    this.top += y;
  }
}
