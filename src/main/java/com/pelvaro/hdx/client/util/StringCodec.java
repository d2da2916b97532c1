/*
 * Decodes hex-encoded, XOR-chained text: decodeString takes the string's bytes, decodeBytes reads
 * a four-digit hex count and that many hex byte pairs, takes the first decoded byte as key, shifts
 * the rest down and undoes the chaining with xorDecode, then writes a zero so toNullTerminated
 * cuts the result there.
 */
package com.pelvaro.hdx.client.util;

public abstract class StringCodec {

    private static byte[] toBytes(String str) {
        return str.getBytes();
    }

    private static String toNullTerminated(byte[] bytes) {
        int length = bytes.length;
        int i = 0;
        while (i < length && bytes[i] != 0) {
            i++;
        }
        return new String(bytes, 0, i);
    }


    private static byte[] hexLookup = new byte[256];
    private static byte[] hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};

    static {
        for (int i = 0; i < 256; i++) {
            hexLookup[i] = 0;
        }
        for (int i2 = 0; i2 < 16; i2++) {
            hexLookup[hexDigits[i2]] = (byte) i2;
        }
    }

    // reads a 4-digit hex length, then that many hex-encoded bytes into output
    private static int parseHexNibbles(byte[] input, byte[] output) {
        int length = input.length;
        if (length < 4) {
            return 0;
        }
        // A header whose digits are worth 0, 0, 0, 3 gives count 3 and needs at least 4 + 6 input
        // bytes; a count above 15 or beyond the input returns 0.
        int count = (hexLookup[input[0]] << 12)
                + (hexLookup[input[1]] << 8)
                + (hexLookup[input[2]] << 4)
                + hexLookup[input[3]];
        if (count > 15) {
            return 0;
        }
        int maxCount = (length - 4) / 2;
        if (count > maxCount) {
            return 0;
        }
        int pos = 4;
        for (int i = 0; i < count; i++) {
            byte b = input[pos++];
            output[i] = (byte) (hexLookup[b] << 4);
            output[i] = (byte) (output[i] + hexLookup[input[pos++]]);
        }
        return count;
    }

    public static byte[] xorDecode(int index, byte[] buffer, int length) {
        if (length == 0) {
            return buffer;
        }
        int i = length;
        // Runs from the end so each byte is XORed with the key and its predecessor while that
        // predecessor is still encoded; the first byte uses key | 67 instead.
        for (int i3 = i; i3 > 1; i3--) {
            buffer[i3 - 1] = (byte) ((buffer[i3 - 2] ^ index) ^ buffer[i3 - 1]);
        }
        if (i >= 1) {
            buffer[0] = (byte) (((byte) (index | 67)) ^ buffer[0]);
        }
        return buffer;
    }

    public static byte[] decodeBytes(byte[] input) {
        byte[] output = new byte[41];
        int count = parseHexNibbles(input, output);
        if (count != 0) {
            byte key = output[0];
            for (int i = 0; i < count; i++) {
                output[i] = output[i + 1];
            }
            count--;
            xorDecode((int) key, output, count);
        }
        // On a failed parse count is 0, so the first byte becomes zero and decodeString returns an
        // empty string; a count of 1 holds only the key and also decodes to empty.
        output[count] = 0;
        return output;
    }

    public static String decodeString(String val) {
        if (val == null) {
            return null;
        }
        return toNullTerminated(decodeBytes(toBytes(val)));
    }
}
