/*
 * Encodes ints in LEB128 form, seven bits per byte with the high bit set on every byte except the
 * last, in signed and unsigned variants, plus a helper that counts seven-bit groups.
 */
package codec.wire;

import app.io.ByteSink;

public abstract class VarIntEncoder {
    
    /**
     * Counts groups with an arithmetic shift: 0 gives 1, and 300 gives 2, because 300 >> 7 is 2
     * and 2 >> 7 is 0.
     */
    public static int varIntSize(int value) {
        int size = 0;

        int shifted = value >> 7;
        while (true) {
            size++;
            if (shifted == 0) {
                break;
            }
            shifted >>= 7;
        }

        return size;
    }

    // Signed LEB128: stops once the remaining bits only repeat the sign.
    public static void writeSignedVarInt(ByteSink byteSink, int value) {
        int current = value;
        int next = value >> 7;
        int signBit = 0;

        boolean first = true;
        boolean needContinuation = true;

        while (needContinuation) {
            int lowerBits = current & 0x7F;

            currentIteration:
            do {
                // After the first byte, another byte is forced while the remaining bits differ
                // from the sign recorded on the earlier pass.
                if (!first && (!(next == signBit))) {
                    needContinuation = true;
                    break currentIteration;
                }

                int sign = (current & 0x80000000) == 0 ? 0 : -1;
                first = false;
                signBit = sign;

                if (next == sign) {
                    // Stopping also requires bit 6 of the byte being written to match the sign, or
                    // a decoder would read the wrong sign. So 64 becomes 0xC0 0x00, while 63 fits
                    // in 0x3F and -1 in 0x7F.
                    int oldBit = (current >> 6) & 1;
                    int newBit = next & 1;
                    if (oldBit == newBit) {
                        needContinuation = false;
                        break currentIteration;
                    }
                }
                needContinuation = true;
            } while (false);

            int septet = lowerBits | (needContinuation ? 0x80 : 0);
            byteSink.writeByte((byte) septet);

            current = next;
            next = current >> 7;
        }
    }

    // Unsigned LEB128.
    public static void writeVarInt(ByteSink byteSink, int value) {
        int num = value;
        int remaining = value;
        // The unsigned shift makes negative inputs take five bytes; 300 is written as 0xAC, then
        // 0x02.
        while ((remaining >>>= 7) != 0) {
            byte septet = (byte) ((num & 0x7F) | 0x80);
            byteSink.writeByte(septet);
            num = remaining;
        }
        byteSink.writeByte((byte) (num & 0x7F));
    }
}
