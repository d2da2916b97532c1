/*
 * A corner size shifted by a constant offset, with the result floored at zero.
 */
package graphics.shape;

import com.google.android.material.shape.CornerSize;

import android.graphics.RectF;

import java.util.Arrays;

public final class OffsetCornerSize implements CornerSize
{

    private final CornerSize cornerSize;
    private final float offset;

    public OffsetCornerSize(float offset, CornerSize cornerSize) {
        // Collapse nested offsets into one offset on the innermost size
        while(cornerSize instanceof OffsetCornerSize){
            // Example: offset 2 over offset 3 over absolute 10 stores offset 5 on absolute 10,
            // giving 15, so nested and flat forms compare equal.
            offset += (( OffsetCornerSize ) cornerSize).offset;
            cornerSize = (( OffsetCornerSize ) cornerSize).cornerSize;
        }
        this.cornerSize = cornerSize;
        this.offset = offset;
    }

    @Override
    public float getCornerSize(RectF bounds) { return Math.max(0.0f, cornerSize.getCornerSize(bounds) + offset); }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(!(o instanceof OffsetCornerSize)) return false;
        OffsetCornerSize that = (OffsetCornerSize) o;
        return !(!cornerSize.equals(that.cornerSize) || offset != that.offset);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{cornerSize, Float.valueOf(offset)});
    }
}
