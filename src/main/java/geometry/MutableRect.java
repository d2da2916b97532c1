/*
 * Holds a rectangle as four mutable float edges that callers can overwrite one at a time or all at
 * once, clip in place against another rectangle's edges, and test for emptiness. intersect and
 * isEmpty work together: clipping away all overlap leaves inverted edges, and isEmpty reports
 * those.
 */
package geometry;

import androidx.compose.ui.geometry.GeometryUtilsKt;

public final class MutableRect
{
   private float  left;

   private float  top;

   private float  right;

   private float  bottom;

   public MutableRect(final float left, final float top, final float right, final float bottom)
   {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   public final float getBottom()
   {
      return this.bottom;
   }

   public final float getLeft()
   {
      return this.left;
   }

   public final float getRight()
   {
      return this.right;
   }

   public final float getTop()
   {
      return this.top;
   }

   /**
    * Keeps the larger of each near edge and the smaller of each far edge. For example, (0,0,10,10)
    * clipped by (5,5,20,20) becomes (5,5,10,10), while clipping against (20,0,30,10) leaves left
    * at 20 and right at 10, which isEmpty then reports.
    */
   public final void intersect(final float otherLeft, final float otherTop, final float otherRight, final float otherBottom)
   {
      this.left = Math.max(otherLeft, this.left);
      this.top = Math.max(otherTop, this.top);
      this.right = Math.min(otherRight, this.right);
      this.bottom = Math.min(otherBottom, this.bottom);
   }

   /**
    * Zero width or height counts as empty, and so does an inverted rectangle.
    */
   public final boolean isEmpty()
   {
      return this.left >= this.right || this.top >= this.bottom;
   }

   public final void setAll(final float left, final float top, final float right, final float bottom)
   {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   public final void setBottom(final float bottom)
   {
      this.bottom = bottom;
   }

   public final void setLeft(final float left)
   {
      this.left = left;
   }

   public final void setRight(final float right)
   {
      this.right = right;
   }

   public final void setTop(final float top)
   {
      this.top = top;
   }

   @Override
   public String toString()
   {
      // Each edge is printed with one digit after the decimal point.
      return "MutableRect(" + GeometryUtilsKt.toStringAsFixed(this.left, 1) + ", " + GeometryUtilsKt.toStringAsFixed(this.top, 1) + ", " +
            GeometryUtilsKt.toStringAsFixed(this.right, 1) + ", " + GeometryUtilsKt.toStringAsFixed(this.bottom, 1) + ")";
   }
}
