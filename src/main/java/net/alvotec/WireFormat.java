/*
 * Size helpers and little-endian writers for a byte-array format in which each write returns the
 * index just past what it wrote, so calls can be chained. varIntSize and writeVarInt agree on one
 * byte for values from 0 to 127 and two bytes otherwise.
 */
package net.alvotec;

public abstract class WireFormat {
    
    /**
     * Treats value as a payload length, so 5 gives 1 + 5 = 6 bytes for prefix plus payload.
     */
    public static int lengthPrefixedIntSize(int value) {
        return varIntSize(value) + value;
    }

    public static int lengthPrefixedBytesSize(byte[] bytes) {
        int length = bytes.length;
        return length + varIntSize(length);
    }

    public static int varIntSize(int value) {
        int length = 2;
        return (value & 0x7F) == value ? length - 1 : length;
    }

    /**
     * Low byte first: 0x1234 stores 0x34 at offset and 0x12 after it, and the result is offset +
     * 2.
     */
    public static int writeInt16(byte[] data, int offset, int value) {
        int index = offset;
        data[index] = (byte) (value & 0xFF);
        data[index + 1] = (byte) ((value >> 8) & 0xFF);
        return index + 2;
    }

    public static int writeInt32(byte[] data, int index, int value) {
        data[index] = (byte) (value & 0xFF);
        data[index + 1] = (byte) ((value >> 8) & 0xFF);
        data[index + 2] = (byte) ((value >> 16) & 0xFF);
        data[index + 3] = (byte) ((value >> 24) & 0xFF);
        return index + 4;
    }

    public static int writeByteArray(byte[] data, int index, byte[] bytes) {
        return writeByteArrayRange(data, index, bytes, 0, bytes.length);
    }

    /**
     * data must have room from index for the prefix and the copied bytes, or the writes throw an
     * out-of-bounds exception.
     */
    private static int writeByteArrayRange(byte[] data, int index, byte[] array, int startIndex, int length) {
        int nextIndex = writeVarInt(data, index, length);
        System.arraycopy(array, startIndex, data, nextIndex, length);
        return nextIndex + length;
    }

    // Writes the value in one byte, or in two when it needs more than seven bits.
    public static int writeVarInt(byte[] data, int index, int value) {
        int mask = value & 0x7F;
        int newIndex = index;
        // Example: 200 differs from 200 & 0x7F, so 0xC8 is written first and 0x01 second, and the
        // returned index is two past the start; the second byte carries only bits 7 to 13.
        if (mask != value) {
            data[index] = (byte) (mask | 0x80);
            newIndex = newIndex + 1;
            data[newIndex] = (byte) ((value >> 7) & 0x7F);
        } else {
            data[index] = (byte) value;
        }
        return newIndex + 1;
    }
}
