package parcel;

import android.os.Parcel;

import java.util.Map;

import serialization.Serializer;

/**
 * Abstract map serializer class. Implement {@link MapSerializer#createMap()} to provide map type.
 */
public abstract class MapSerializer<K, V> implements Serializer {
    /**
     * @return Non null map of particular type.
     */
    public abstract Map<K, V> createMap();

    @Override
    public void write(Object value, Parcel into) {
        // This is an unchecked cast. The value must be a Map of K to V or null.
        writeMap((Map<K, V>) value, into);
    }

    @Override
    public Map<K, V> read(Parcel from) {
        // The format is a size, where -1 marks a null map, followed by that many key-then-value
        // pairs.
        int size = from.readInt();
        if (size == -1) {
            return null;
        } else {
            Map<K, V> map = createMap();
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments left to right, so readKey runs before readValue,
                // matching writeMap's key-first order.
                map.put(readKey(from), readValue(from));
            }
            return map;
        }
    }

    /**
     * Reads a map key from the {@code parcel}.
     */
    public abstract K readKey(Parcel from);

    /**
     * Writes a map key to the {@code parcel}.
     */
    public abstract void writeKey(K value, Parcel into);

    /**
     * Reads a map value from the {@code parcel}.
     */
    public abstract V readValue(Parcel from);

    /**
     * Writes a map value to the {@code parcel}.
     */
    public abstract void writeValue(V value, Parcel into);

    /**
     * Writes a map to the {@code parcel}.
     */
    public void writeMap(Map<K, V> map, Parcel parcel) {
        if (map == null) {
            parcel.writeInt(-1);
        } else {
            // The size is written before the entries, so the map must not change while this loop
            // runs.
            parcel.writeInt(map.size());
            for (Map.Entry<K, V> entry : map.entrySet()) {
                writeKey(entry.getKey(), parcel);
                writeValue(entry.getValue(), parcel);
            }
        }
    }
}
