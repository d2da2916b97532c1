package parcel;

import android.os.Parcel;

import serialization.Serializer;

/**
 * Nullable object serializer. Implements object null checks and writes/reads object values with
 * {@link NullableObjectSerializer#readObject(Parcel)} and {@link NullableObjectSerializer#writeObject(Object, Parcel)}.
 */
public abstract class NullableObjectSerializer<T> implements Serializer<T> {

    @Override
    public T read(Parcel from) {
        // A -1 marker means null. Any other int, normally the 1 from write, is followed by the
        // object's data.
        return from.readInt() == -1 ? null : readObject(from);
    }

    /**
     * Reads an object from the {@code parcel}.
     */
    public abstract T readObject(Parcel from);

    @Override
    public void write(T object, Parcel into) {
        if (object == null) {
            into.writeInt(-1);
            return;
        }
        // The non-null marker is required because read always consumes one int before calling
        // readObject.
        into.writeInt(1);
        writeObject(object, into);
    }

    /**
     * Writes an object to the {@code parcel}.
     * @param object non null object
     */
    public abstract void writeObject(T object, Parcel into);
}
