/*
 * Holds a TreeMap whose values are read as Annotation objects and exposes them as a read-only
 * view, a count and a human-readable listing. Ordering walks both maps' values in key order, while
 * equality and hashing defer to the maps themselves. The shared EMPTY instance is built in the
 * static initializer and marked immutable through the inherited Mutability support before any
 * caller can reach it.
 */
package app.attributes;

import com.android.dx.rop.annotation.Annotation;

import io.mutable.Mutability;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public final class AttributeSet2 extends Mutability implements Comparable {
    public static final AttributeSet2 EMPTY;
    /**
     * Iteration follows key order, which fixes the order that compareAttributes and toString see.
     */
    private final TreeMap attributes = new TreeMap();

    @Override
    public int compareTo(final Object o) {
        return this.compareAttributes((AttributeSet2) o);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AttributeSet2)) {
            return false;
        } else {
            AttributeSet2 other = (AttributeSet2)o;
            return this.attributes.equals(other.attributes);
        }
    }

    @Override
    public int hashCode() {
        return this.attributes.hashCode();
    }

    /**
     * Works like comparing strings character by character: the first unequal pair decides. For
     * example, {a, b} sorts before {a, c} when b sorts before c, and {a, b} sorts before {a, b, c}
     * because the longer set has an element left over.
     */
    public int compareAttributes(AttributeSet2 other) {
        Iterator thisIterator = this.attributes.values().iterator();
        Iterator otherIterator = other.attributes.values().iterator();

        while(thisIterator.hasNext() && otherIterator.hasNext()) {
            Annotation left = (Annotation)thisIterator.next();
            Annotation right = (Annotation)otherIterator.next();
            int result = left.compareTo(right);
            if (result != 0) {
                return result;
            }
        }

        // the set with elements left over sorts after the other
        if (thisIterator.hasNext()) {
            return 1;
        } else {
            return otherIterator.hasNext() ? -1 : 0;
        }
    }

    public Collection getAttributes() {
        // The returned view reflects later changes to the map but rejects any modification made
        // through it.
        return Collections.unmodifiableCollection(this.attributes.values());
    }

    public int size() {
        return this.attributes.size();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Produces text such as annotations{x, y} from each entry's toHuman text; an empty set
        // gives annotations{}.
        b.append("annotations{");
        boolean firstElem = true;
        Iterator iterator = this.attributes.values().iterator();

        while(iterator.hasNext()) {
            Annotation annotation = (Annotation)iterator.next();
            if (firstElem) {
                firstElem = false;
            } else {
                b.append(", ");
            }

            b.append(annotation.toHuman());
        }

        b.append("}");
        return b.toString();
    }

    static {
        EMPTY = new AttributeSet2();
        EMPTY.makeImmutable();
    }
}
