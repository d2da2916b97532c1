/*
 * Decodes standard Base64 (A-Z, a-z, 0-9, '+', '/') from a byte array, skipping space, tab, CR and
 * LF anywhere and '=' padding at the end. decodeWithLength reads only the first len bytes, and
 * decode passes the whole array.
 */
package com.pelvaro.mvpn.mitm2;

/**
 * An abstract class used to decode Base64 data. decode() returns the decoded data, or null
 * if the input contains a character that is not part of the Base64 alphabet.
 */
public abstract class Base64Decoder {

    public static byte[] decode(byte[] base64) {
        return decodeWithLength(base64, base64.length);
    }


     public static byte[] decodeWithLength(byte[] base64, int len) {

        byte[] binaryData;

        // -- Compute how much binary data we will need.
        int numBytes = len / 4 * 3;
        // numBytes is an upper bound of three output bytes per four input bytes, so len 10 gives
        // 6. Any len below 4 gives an empty result without reading the input.
        if (numBytes == 0) {
            return new byte[0];
        }

        binaryData = new byte[numBytes];

        // -- Skip trailing whitespace and count the '=' padding
        int numEquals = 0;
        // Trims from the end only; each trailing '=' is counted so that the last partial group can
        // be written after the loop.
        while (true) {
            byte last = base64[len - 1];
            if (last == '\n' || last == '\r' || last == ' ' || last == '\t') {
                --len;
            } else if (last == '=') {
                ++numEquals;
                --len;
            } else {
                break;
            }
        }

        // -- Extract
        int destIdx = 0;
        int fourByte = 0;
        int numBits = 0;
        for (int idx = 0; idx < len; ++idx) {
            int charVal = base64[idx];
            if (charVal == '\n' || charVal == '\r' || charVal == ' ' || charVal == '\t') {
                continue;
            } else if (charVal >= 'A' && charVal <= 'Z') {
                charVal -= 'A';
            } else if (charVal >= 'a' && charVal <= 'z') {
                charVal = charVal - 'a' + 26;
            } else if (charVal >= '0' && charVal <= '9') {
                charVal = charVal - '0' + 52;
            } else if (charVal == '+') {
                charVal = 62;
            } else if (charVal == '/') {
                charVal = 63;
            } else {
                return null;
            }
            // Each character adds six bits; the masks below use only the low 24 bits, so older
            // bits shifted higher are ignored.
            fourByte = (fourByte << 6) | (0xFF & (byte) charVal);

            // numBits counts the characters accepted so far; every fourth one completes 24 bits,
            // which are written as three bytes.
            if (numBits % 4 == 3) {
                binaryData[destIdx] = (byte) ((fourByte & 0x00FF0000) >> 16);
                binaryData[destIdx + 1] = (byte) ((fourByte & 0x0000FF00) >> 8);
                binaryData[destIdx + 2] = (byte) (fourByte & 0x000000FF);
                destIdx += 3;
            }

            ++numBits;
        }

        // One '=' leaves 18 bits, which a shift by 6 turns into 24 and which are written as two
        // bytes. Two '=' leave 12 bits, which are shifted by 12 and written as one byte.
        if (numEquals > 0) {
            fourByte <<= (6 * numEquals);
            binaryData[destIdx++] = (byte) ((fourByte & 0x00FF0000) >> 16);
            if (numEquals == 1) {
                binaryData[destIdx++] = (byte) ((fourByte & 0x0000FF00) >> 8);
            }
        }
        // Trims the buffer to the bytes actually written, which padding and whitespace make fewer
        // than numBytes.
        byte[] finalData = new byte[destIdx];
        System.arraycopy(binaryData, 0, finalData, 0, destIdx);
        return finalData;
    }

}
