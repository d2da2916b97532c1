package parcel;

import android.os.Parcel;

import java.util.Collection;

import serialization.Serializer;

/**
 * Abstract collection serializer class. Implement {@link CollectionSerializer#createCollection()} to provide
 * collection type.
 */
public abstract class CollectionSerializer<T> implements Serializer {

    /**
     * @return Non null collection of particular type.
     */
    public abstract Collection<T> createCollection();

    /**
     * This is an unchecked cast. The value must be a Collection of T or null, or writing fails.
     */
    @Override
    public void write(Object value, Parcel into) {
        writeCollection((Collection<T>) value, into);
    }

    @Override
    public Collection<T> read(Parcel from) {
        // The format is a size, where -1 marks a null collection, followed by exactly that many
        // elements from writeElement.
        int size = from.readInt();
        if (size == -1) {
            return null;
        } else {
            // Set types created here drop duplicates, so a read collection can hold fewer elements
            // than the written size.
            Collection<T> collection = createCollection();
            for (int i = 0; i < size; i++) {
                collection.add(readElement(from));
            }
            return collection;
        }
    }

    /**
     * Reads an element from the {@code parcel}.
     */
    public abstract T readElement(Parcel from);

    /**
     * Writes a collection to the {@code parcel}.
     */
    public void writeCollection(Collection<T> collection, Parcel parcel) {
        if (collection == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(collection.size());
            // Elements go out in the collection's iteration order, and readElement must consume
            // exactly what writeElement wrote.
            for (T element : collection) {
                writeElement(element, parcel);
            }
        }
    }

    /**
     * Writes a collection element to the {@code parcel}.
     */
    public abstract void writeElement(T value, Parcel into);
}
