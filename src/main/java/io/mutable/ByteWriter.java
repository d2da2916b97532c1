package io.mutable;

import app.io.ByteSink;

import com.android.dx.util.ByteArray;

/**
 * This interface defines methods for writing various types as bytes.
 */
public interface ByteWriter extends ByteSink {
    /**
     * Get the current location.
     *
     * @return the cursor
     */
    int getCursor();

    /**
     * Set the location for the next write.
     *
     * @param newCursor the new cursor
     */
    void setCursor(int newCursor);

    /**
     * @param length number of bytes
     */
    int read(int length);

    /**
     * @param length number of bytes
     */
    void seek(int length);

    /**
     * Writes a byte.
     *
     * @param value value to write
     */
    void writeByte(int value);

    /**
     * Writes a short.
     *
     * @param value value to write
     */
    void writeShort(int value);

    /**
     * Writes an int.
     *
     * @param value value to write
     */
    void writeInt(int value);

    /**
     * Writes the given values.
     *
     * @param values values to write
     */
    void writeBuffer(ByteArray values);
    
    /**
     * Writes an array of bytes.
     *
     * @param values values to write
     */
    void write(byte[] values);

    /**
     * @param length the length
     */
    void truncate(int length);
}
