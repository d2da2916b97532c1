package parcel;

import java.util.HashMap;

/**
 * Abstract class for {@link HashMap} serializers.
 */
public abstract class HashMapSerializer<K, V> extends MapSerializer<K, V> {

    @Override
    public HashMap<K, V> createMap() {
        // Entry order after reading may differ from the written order.
        return new HashMap<K, V>();
    }
}
