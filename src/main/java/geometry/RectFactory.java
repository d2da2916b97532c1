/*
 * Builds a Rect2 either from two corner offsets or from a top-left offset plus a size. For
 * example, offset (2,3) with size 10×4 gives edges 2, 3, 12, 7.
 */
package geometry;

public abstract class RectFactory
{
   public static final Rect2 fromPoints(final long topLeft, final long bottomRight)
   {
      return new Rect2(Offset.getX(topLeft), Offset.getY(topLeft), Offset.getX(bottomRight), Offset.getY(bottomRight));
   }

   public static final Rect2 fromOffsetSize(final long offset, final long size)
   {
      return new Rect2(Offset.getX(offset), Offset.getY(offset), Offset.getX(offset) + Size.getWidth(size),
            Offset.getY(offset) + Size.getHeight(size));
   }
}
