package parcel;

import java.util.TreeMap;

/**
 * Abstract class for {@link TreeMap} serializers.
 */
public abstract class TreeMapSerializer<K, V> extends MapSerializer<K, V> {

    @Override
    public TreeMap<K, V> createMap() {
        // Keys need natural ordering. A key that is not Comparable fails on put.
        return new TreeMap<>();
    }
}
