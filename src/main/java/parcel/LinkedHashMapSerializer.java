package parcel;

import java.util.LinkedHashMap;

/**
 * Abstract class for {@link LinkedHashMap} serializers.
 */
public abstract class LinkedHashMapSerializer<K, V> extends MapSerializer<K, V> {

    @Override
    public LinkedHashMap<K, V> createMap() {
        // Entries keep the order they were read in, so the written iteration order survives.
        return new LinkedHashMap<>();
    }
}
