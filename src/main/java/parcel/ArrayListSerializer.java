package parcel;

import java.util.ArrayList;

/**
 * Abstract class for {@link ArrayList} serializers.
 */
public abstract class ArrayListSerializer<T> extends CollectionSerializer<T> {

    /**
     * Reads keep the written element order, since ArrayList preserves insertion order.
     */
    @Override
    public ArrayList<T> createCollection() {
        return new ArrayList<>();
    }
}
