/*
 * Parcels boolean arrays as a length prefix followed by the elements, with -1 in the length slot
 * standing for a null array. read mirrors the layout that writeArray produces, so the two must
 * change together.
 */
package parcel;

import android.os.Parcel;

import serialization.Serializer;

/**
 * {@link Serializer} for {@code boolean[]}.
 */
public class BooleanArraySerializer implements Serializer<boolean[]> {

    @Override
    public void write(boolean[] value, Parcel into) {
        writeArray(value, into);
    }

    @Override
    public boolean[] read(Parcel from) {
        int length = from.readInt();
        // Only -1 means null; any other length sizes the array that readBooleanArray fills.
        if (length == -1) {
            return null;
        } else {
            boolean[] array = new boolean[length];
            from.readBooleanArray(array);
            return array;
        }
    }

    /**
     * Writes an array to the {@code parcel}.
     */
    public void writeArray(boolean[] array, Parcel parcel) {
        if (array == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(array.length);
            parcel.writeBooleanArray(array);
        }
    }
}
