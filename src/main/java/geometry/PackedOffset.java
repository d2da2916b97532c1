/*
 * Packs two floats into one long offset value and works on such values: it checks whether both
 * coordinates are finite, compares against the unspecified value, and interpolates each coordinate
 * separately before repacking the result.
 */
package geometry;

import app.interp.Interpolation;

public abstract class PackedOffset
{
   public static final long pack(final float x, final float y)
   {
      final long xBits = Float.floatToIntBits(x);
      final long yBits = Float.floatToIntBits(y);
      // The raw bits of x fill the high 32 bits and those of y the low 32. The mask stops a
      // negative y, whose int bits sign-extend to all ones in the high half, from overwriting x.
      final long packed = ((xBits << 32) | (yBits & 0xffffffffL));
      return Offset.packedValue(packed);
   }

   public static final boolean isFinite(final long offset)
   {
      final float x = Offset.getX(offset);
      if(!Float.isInfinite(x) && !Float.isNaN(x))
      {
         final float y = Offset.getY(offset);
         return !Float.isInfinite(y) && !Float.isNaN(y);
      }

      return false;
   }

   public static final boolean isSpecified(final long offset)
   {
      return offset != Offset.companion.getUnspecified();
   }

   public static final long lerp(final long offset, final long other, final float t)
   {
      final float lX = Interpolation.lerp(Offset.getX(offset), Offset.getX(other), t);
      final float lY = Interpolation.lerp(Offset.getY(offset), Offset.getY(other), t);
      return PackedOffset.pack(lX, lY);
   }
}
