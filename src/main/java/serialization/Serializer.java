package serialization;

import android.os.Parcel;

/**
 * Writes one value of type T to a Parcel and reads it back; the serializers of the parcel package
 * implement it.
 */
public interface Serializer<T> {
    void write(T value, Parcel into);

    T read(Parcel from);
}
