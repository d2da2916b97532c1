package parcel;

import android.os.Parcel;
import android.util.SparseArray;

import serialization.Serializer;

/**
 * Abstract class for {@link SparseArray} serializers.
 */
public abstract class SparseArraySerializer<T> implements Serializer<SparseArray<T>> {

    @Override
    public void write(SparseArray<T> value, Parcel into) {
        writeSparseArray(value, into);
    }

    @Override
    public SparseArray<T> read(Parcel from) {
        int size = from.readInt();
        // Any negative size reads as null, not only the -1 that writeSparseArray writes.
        if (size < 0) {
            return null;
        }
        // The capacity matches the entry count. append suits keys that arrive in the ascending
        // keyAt order they were written in.
        SparseArray<T> array = new SparseArray<>(size);
        for (int i = 0; i < size; i++) {
            array.append(from.readInt(), readValue(from));
        }
        return array;
    }

    /**
     * Reads a value from the {@code parcel}.
     */
    public abstract T readValue(Parcel from);

    /**
     * Writes a value to the {@code parcel}.
     */
    public abstract void writeValue(T value, Parcel into);

    /**
     * Writes a sparse array to the {@code parcel}.
     */
    public void writeSparseArray(SparseArray<T> array, Parcel parcel) {
        if (array == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(array.size());
            for (int i = 0; i < array.size(); i++) {
                // Each entry is its int key followed by the value from writeValue, and read
                // consumes them in the same order.
                parcel.writeInt(array.keyAt(i));
                writeValue(array.valueAt(i), parcel);
            }
        }
    }
}
