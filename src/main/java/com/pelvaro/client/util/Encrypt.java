/*
 * Reversible byte scrambling with a one-byte key. decryptString parses text of BINASCII characters
 * with AsciiToBin into a length-prefixed buffer whose first byte is the key, reverses
 * encodeBuffer's chained XOR with decodeBuffer, and cuts the result at the first zero byte.
 * XorEncrypt and XorUnEncrypt are a separate pair that copy a slice and omit the 0x43 mask on the
 * first byte, so output of one pair cannot be read by the other.
 */
package com.pelvaro.client.util;

import java.util.Random;

final public class Encrypt {
    private Encrypt() {
    }

    /**
     * Decrypt an encrypted string.
     * 
     * @param sourceString - Encrypted String.
     * @return - Decrypted String.
     */
    public static String decryptString(String sourceString) {
        String retString = null;
        if (sourceString != null) {
            byte[] sourceBytes = stringToBytes(sourceString);
            retString = bytesToString(decryptBytes(sourceBytes));
        }
        return retString;
    }

    /**
     * Decrypt encrypted bytes.
     * 
     * @param sourceBytes - Encrypted Bytes.
     * @return - Decrypted Bytes.
     */
    public static byte[] decryptBytes(byte[] sourceBytes) {
        // The returned array always has this fixed length, so callers must read only up to the
        // zero byte written after the data, as bytesToString does.
        byte[] targetBytes = new byte[41];

        int len = AsciiToBin(sourceBytes, targetBytes);
        if (len != 0) {
            // Copy the key
            byte key = targetBytes[0];
            // Shifting drops the key byte. The last step copies byte len, which is still zero from
            // the fresh array because len is at most 15.
            for (int i = 0; i < len; i++)
                targetBytes[i] = targetBytes[i + 1];

            len--;
            // Decrypt
            targetBytes = decodeBuffer(key, targetBytes, len);
        }
        // On rejected input len stays 0, so the result starts with a zero byte and decryptString
        // returns an empty string.
        targetBytes[len] = 0;
        return targetBytes;
    }

    private static byte[] ASCIIBIN = null;
    private static byte[] BINASCII = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 };

    // Reverse lookup of BINASCII: hex digit character to its value
    static {
        ASCIIBIN = new byte[256];
        for (int i = 0; i < 256; i++)
            ASCIIBIN[i] = 0;
        for (int i = 0; i < 16; i++)
            ASCIIBIN[BINASCII[i]] = (byte) i;
    }

    /**
     * Reads a four-character length header, most significant digit first, then two characters per
     * output byte, and counts characters not in BINASCII as 0. It returns 0, the rejection value,
     * for short input, a length above 15, or too few characters. For example, header "0003" needs
     * at least six more characters.
     */
    private static int AsciiToBin(byte[] pInBuffer, byte[] pOutBuffer) {
        int pos = 0;
        int inLen = pInBuffer.length;
        int outLen;

        if (inLen < 4)
            return 0;

        outLen = (ASCIIBIN[pInBuffer[pos++]] << 12) + (ASCIIBIN[pInBuffer[pos++]] << 8) + (ASCIIBIN[pInBuffer[pos++]] << 4)
                + (ASCIIBIN[pInBuffer[pos++]]);

        if (outLen > 15)
            return 0;

        // Check 2x len plus the 4 byte header do not exceed string length
        if (outLen > (inLen - 4) / 2)
            return 0;

        for (int i = 0; i < outLen; i++) {
            pOutBuffer[i] = (byte) (ASCIIBIN[pInBuffer[pos++]] << 4);
            pOutBuffer[i] += (ASCIIBIN[pInBuffer[pos++]]);
        }

        return outLen;
    }

    /**
     * Convert the bytes up to the first zero byte to a String.
     * 
     * @param source - Decrypted Bytes.
     * @return - String.
     */
    private static String bytesToString(byte[] source) {
        int len = source.length;
        int idx;
        for (idx = 0; idx < len; idx++) {
            if (source[idx] == 0)
                break;
        }
        return new String(source, 0, idx);
    }

    private static byte[] stringToBytes(String source) {
        return source.getBytes();
    }

    public static byte encodeBuffer(byte key, byte[] buffer) {
        // Returns the key actually used, which the caller needs for decodeBuffer. A return of 0
        // means nothing was encoded.
        if (buffer == null || buffer.length == 0)
            key = 0;
        else if (key == 0)
            key = encodeBuffer(buffer);
        else {
            buffer[0] ^= (byte) (key | 0x43);
            // Each byte is XOR-ed with the already encoded previous byte and the key, which is why
            // decodeBuffer must run from the end backwards.
            for (int j = 1; j < buffer.length; j += 1)
                buffer[j] ^= (byte) (buffer[j - 1] ^ key);
        }
        return key;
    }

    public static byte encodeBuffer(byte[] buffer) {
        byte key;
        key = (byte) new Random().nextInt();
        // A zero key would send encodeBuffer(key, buffer) straight back here, so it is replaced.
        if (key == 0)
            key = 42;
        return Encrypt.encodeBuffer(key, buffer);
    }

    public static byte[] decodeBuffer(int key, byte[] pIn, int len) {
        if (len != 0) {
            // Going from the end keeps pIn[i - 2] still encoded when it is used, matching what
            // encodeBuffer XOR-ed in.
            for (int i = len; i > 1; i--) {
                pIn[i - 1] ^= (byte) (pIn[i - 2] ^ key);
            }
            if (len >= 1) {
                pIn[0] ^= (byte) (key | 0x43);
            }
        }
        return pIn;
    }

    public static final byte[] XorUnEncrypt(byte[] input, int len, int offset, byte key) {
        byte[] output;
        if (len == 0)
            output = new byte[0];
        else {
            output = new byte[len];
            byte tempkey = input[offset];
            output[0] = (byte) (input[offset] ^ key);
            for (int i = offset + 1; i < (len + offset); i++) {
                byte key2;
                key2 = input[i];
                // tempkey holds the previous input byte, which in XorEncrypt output is the
                // previous encrypted byte, so this undoes the chain.
                output[i - offset] = (byte) (input[i] ^ (tempkey ^ key));
                tempkey = key2;
            }
        }
        return output;
    }

    public static final byte[] XorEncrypt(byte[] input, int len, int offset, byte key) {
        byte[] output;
        if (len == 0)
            output = new byte[0];
        else {
            output = new byte[len];
            output[0] = (byte) (input[offset] ^ key);
            for (int i = offset + 1; i < (len + offset); i++)
                output[i - offset] = (byte) (input[i] ^ (output[i - offset - 1] ^ key));
        }
        return output;
    }
}
