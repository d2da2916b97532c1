/*
 * A corner size fixed at construction: getCornerSize ignores the bounds and returns the stored
 * value, and equality and hashing depend only on that value, so two instances of equal size
 * compare equal.
 */
package graphics.shape;

import com.google.android.material.shape.CornerSize;

import android.graphics.RectF;

import java.util.Arrays;

public final class AbsoluteCornerSize implements CornerSize
{

    private final float size;

    public AbsoluteCornerSize(float size) { this.size = size;}

    @Override
    public float getCornerSize(RectF bounds) { return size; }

    public float getSize() { return size; }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof AbsoluteCornerSize)) return false;
        AbsoluteCornerSize that = (AbsoluteCornerSize) o;
        return this.size == that.size;
    }

    @Override
    public int hashCode() { return Arrays.hashCode(new Object[]{Float.valueOf(size)}); }
}
