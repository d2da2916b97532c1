/*
 * Fixed-length list of AttributeSet2 entries; getAttributeSet casts the stored element, and EMPTY
 * has length zero.
 */
package app.attributes;

import com.android.dx.util.FixedSizeList;

public final class AttributeSetList extends FixedSizeList {
    public static final AttributeSetList EMPTY = new AttributeSetList(0);

    public AttributeSetList(int listSize) {
        super(listSize);
    }

    public AttributeSet2 getAttributeSet(int index) {
        return (AttributeSet2)this.get0(index);
    }
}
