/*
 * Caps its stored value at half the smaller side of the bounds; the value is used directly as a
 * length, not multiplied by the bounds.
 */
package graphics.shape;

import com.google.android.material.shape.CornerSize;

import android.graphics.RectF;

import java.util.Arrays;

public final class RelativeCornerSize implements CornerSize
{

    private final float ratio;

    public RelativeCornerSize(float ratio) { this.ratio = ratio; }

    /**
     * Copies the absolute size unchanged as the value.
     */
    public static RelativeCornerSize fromAbsolute(AbsoluteCornerSize ac)
    {
        return new RelativeCornerSize(ac.getSize());
    }

    private static float getMinHalfDimension(RectF bounds) {
        return Math.min(bounds.width() / 2.0F, bounds.height() / 2.0F);
    }

    @Override
    public float getCornerSize(RectF bounds) {
        // Example: value 30 with bounds 40 wide and 100 tall gives min(30, 20) = 20.
        return Math.min(ratio, getMinHalfDimension(bounds));
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof RelativeCornerSize)) return false;
        RelativeCornerSize that = (RelativeCornerSize) o;
        return (this.ratio == that.ratio);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(new Object[]{Float.valueOf(ratio)});
    }
}
