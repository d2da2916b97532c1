/*
 * Packs width and height into one long with the same bit layout PackedOffset uses, first value
 * high and second low. From such a size it derives its midpoint, e.g. 100×50 gives (50,25), and a
 * Rect2 anchored at Offset.companion.getZero().
 */
package geometry;

public abstract class SizeUtil
{
   public static final long pack(final float width, final float height)
   {
      final long widthBits = Float.floatToIntBits(width);
      final long heightBits = Float.floatToIntBits(height);
      final long packed = ((widthBits << 32) | (heightBits & 0xffffffffL));
      return Size.fromPacked(packed);
   }

   public static final long center(final long size)
   {
      return PackedOffset.pack(Size.getWidth(size) / 2.0f, Size.getHeight(size) / 2.0f);
   }

   public static final Rect2 toRect(final long size)
   {
      return RectFactory.fromOffsetSize(Offset.companion.getZero(), size);
   }
}
