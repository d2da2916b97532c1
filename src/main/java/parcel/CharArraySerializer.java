/*
 * Parcels char arrays as a length prefix followed by the characters, with -1 in the length slot
 * standing for a null array. read expects exactly the layout that writeArray produces, so the two
 * must change together.
 */
package parcel;

import android.os.Parcel;

import serialization.Serializer;

/**
 * {@link Serializer} for {@code char[]}.
 */
public class CharArraySerializer implements Serializer<char[]> {

    @Override
    public void write(char[] value, Parcel into) {
        writeArray(value, into);
    }

    @Override
    public char[] read(Parcel from) {
        int length = from.readInt();
        // Only -1 means null; any other value sizes the buffer filled by readCharArray.
        if (length == -1) {
            return null;
        } else {
            char[] array = new char[length];
            from.readCharArray(array);
            return array;
        }
    }

    /**
     * Writes a char array to the {@code parcel}.
     */
    public void writeArray(char[] array, Parcel parcel) {
        if(array == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(array.length);
            parcel.writeCharArray(array);
        }
    }
}
