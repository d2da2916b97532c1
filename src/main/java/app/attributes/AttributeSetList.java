package app.attributes;

import mutable.MutableArray;

public final class AttributeSetList extends MutableArray {
    /**
     * Shared zero-length list with no valid index.
     */
    public static final AttributeSetList EMPTY = new AttributeSetList(0);

    public AttributeSetList(int listSize) {
        super(listSize);
    }

    public AttributeSet2 getAttributeSet(int index) {
        // The cast fails if the slot holds anything other than an AttributeSet2.
        return (AttributeSet2)this.getElement(index);
    }
}
