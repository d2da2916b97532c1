package app.geometry;

public class Size {

  private int width;
  private int height;

  public Size() {
    this(0, 0);
  }

  public Size(final Size s) {
    this(s.width, s.height);
  }

  public Size(final int w, final int h) {
    height = h;
    width = w;
  }

  /**
   * This will change the size of this to the min of this w/h and the w/h passed in.
   *
   * @param w
   * @param h
   */
  public void shrinkTo(final int w, final int h) {
    // Each dimension is clamped on its own, e.g. 800x600 shrunk to 640x900 gives 640x600.
    if (width > w) {
      width = w;
    }
    if (height > h) {
      height = h;
    }
  }

  /**
   * This will change the height and width of each dimension to the min of this size and the size passed in.
   *
   * @param size
   */
  public void shrinkToSize(final Size size) {
    if (width > size.width) {
      width = size.width;
    }
    if (height > size.height) {
      height = size.height;
    }
  }

  /**
   * @return the height in double type
   */
  public double getHeightAsDouble() {
    return height;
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
   * @return the width in double type
   */
  public double getWidthAsDouble() {
    return width;
  }

  /**
   * Sets the height
   *
   * @param height the height to set
   */
  public void setHeight(final int height) {
    this.height = height;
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
   * This will set the width and height rounded up to integer values
   *
   * @param w
   * @param h
   */
  public void setSizeCeil(final double w, final double h) {
    // Rounds up before truncating, e.g. 10.2 x 4.0 becomes 11 x 4; negative values round toward
    // zero, so -1.5 gives -1.
    this.width = (int) Math.ceil(w);
    this.height = (int) Math.ceil(h);
  }

  /**
   * This will simply set the size.
   *
   * @param w
   * @param h
   */
  public void setSize(final int w, final int h) {
    this.width = w;
    this.height = h;
  }

  public void setSize(final Size s) {
    setSize(s.width, s.height);
  }

  @Override
  public boolean equals(final Object obj) {
    boolean rtn = false;
    // Equal only when both width and height match; null and other types give false.
    if (obj instanceof Size) {
      final Size other = (Size) obj;
      if (other.height == height) {
        if (other.width == width) {
          rtn = true;
        }
      }
    }
    return rtn;
  }

  @Override
  public int hashCode() {
    final int sum = height + width;
    // Cantor pairing of width and height, e.g. width 2, height 3: sum 5, 5*6/2+2 = 17. Large
    // values overflow int, which only affects spread, not correctness.
    return sum * (sum + 1) / 2 + width;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("width").append("=").append(width);
    sb.append(",");
    sb.append("height").append("=").append(height);
    sb.append("]");
    return sb.toString();
  }
}
