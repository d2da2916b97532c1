package parcel;

import java.util.LinkedList;

/**
 * Abstract class for {@link LinkedList} serializers.
 */
public abstract class LinkedListSerializer<T> extends CollectionSerializer<T> {

    @Override
    public LinkedList<T> createCollection() {
        // Elements keep the order they were read in, matching the written order.
        return new LinkedList<>();
    }
}
