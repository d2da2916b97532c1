package parcel;

import java.util.TreeSet;

/**
 * Abstract class for {@link TreeSet} serializers.
 */
public abstract class TreeSetSerializer<T> extends CollectionSerializer<T> {

    @Override
    public TreeSet<T> createCollection() {
        // Elements need natural ordering. A non-Comparable element fails on add.
        return new TreeSet<>();
    }
}
