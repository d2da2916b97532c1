/*
 * Writes a long as a one-byte header followed by one to eight value bytes, lowest byte first. The
 * header holds the byte count minus one in bits 5 to 7, with the tag ORed over the whole byte. The
 * three methods differ only in which bytes of the value they keep.
 */
package codec.wire;

import app.io.ByteSink;

public abstract class TaggedLongWriter {
    
    // Writes only the high-order bytes of the value, dropping trailing zero bytes.
    public static void writeTaggedLong(ByteSink byteSink, int tag, long value) {
        int numTrailingZeros = Long.numberOfTrailingZeros(value);
        int numBits = 64 - numTrailingZeros;
        if (numBits == 0) {
            numBits = 1;
        }
        int numBytes = (numBits + 7) >> 3;
        // Example: 0x1200000000000000 has 57 trailing zeros, so numBits is 7, numBytes is 1, and
        // shifting right by 56 leaves 0x12 as the only byte written; zero yields one zero byte.
        value >>= (64 - (numBytes << 3));
        byteSink.writeByte(tag | ((numBytes - 1) << 5));
        while (numBytes > 0) {
            byteSink.writeByte((byte) value);
            value >>= 8;
            numBytes--;
        }
    }

    public static void writeTaggedSignedLong(ByteSink byteSink, int tag, long value) {
        // One extra bit keeps room for the sign.
        int numBits = 65 - Long.numberOfLeadingZeros(value >> 63 ^ value);
        // Example: 128 needs 9 bits and is written as the two bytes 0x80 0x00, while -128 folds to
        // 127, needs 8 bits and is written as the single byte 0x80.
        int numBytes = (numBits + 7) >> 3;
        byteSink.writeByte(tag | ((numBytes - 1) << 5));
        while (numBytes > 0) {
            byteSink.writeByte((byte) value);
            value >>= 8;
            numBytes--;
        }
    }

    public static void writeTaggedUnsignedLong(ByteSink byteSink, int tag, long value) {
        int numLeadingZeros = Long.numberOfLeadingZeros(value);
        // Example: 256 has 55 leading zeros, so it needs 9 bits and two bytes, 0x00 0x01; zero is
        // forced to one byte, and a negative value takes all eight.
        int numBits = 64 - numLeadingZeros;
        if (numBits == 0) {
            numBits = 1;
        }
        int numBytes = (numBits + 7) >> 3;
        byteSink.writeByte(tag | ((numBytes - 1) << 5));
        while (numBytes > 0) {
            byteSink.writeByte((byte) value);
            value >>= 8;
            numBytes--;
        }
    }
}
