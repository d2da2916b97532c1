package parcel;

import java.util.HashSet;

/**
 * Abstract class for {@link HashSet} serializers.
 */
public abstract class HashSetSerializer<T> extends CollectionSerializer<T> {

    @Override
    public HashSet<T> createCollection() {
        // Element order after reading may differ from the written order.
        return new HashSet<>();
    }
}
