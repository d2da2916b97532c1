package parcel;

import java.util.LinkedHashSet;

/**
 * Abstract class for {@link LinkedHashSet} serializers.
 */
public abstract class LinkedHashSetSerializer<T> extends CollectionSerializer<T> {

    @Override
    public LinkedHashSet<T> createCollection() {
        // Elements keep the order they were read in, so the written order survives.
        return new LinkedHashSet<>();
    }
}
