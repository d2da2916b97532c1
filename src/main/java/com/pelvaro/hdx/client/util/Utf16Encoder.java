/*
 * Writes strings into byte arrays as little-endian UTF-16 code units.
 */
package com.pelvaro.hdx.client.util;

public class Utf16Encoder {
    public Utf16Encoder() {
    }

    public static final int utf16Length(String text, int maxChars) {
        return (maxChars + text.length()) * 2;
    }

    public static final int writeUtf16(byte[] buffer, int offset, String text) {
        return writeUtf16Chars(buffer, offset, text, text.length());
    }

    public static final int writeUtf16Chars(byte[] buffer, int offset, String text, int maxChars) {
        // Writes at most maxChars chars, low byte first. For example, "Hi" at offset 4 fills bytes
        // 4 to 7 and returns 8, the next free offset. The buffer must have room for these bytes.
        int length = Math.min(text.length(), maxChars);
        int i = 0;

        for(int byteIndex = offset; i < length; ++byteIndex) {
            char c = text.charAt(i);
            buffer[byteIndex++] = (byte)c;
            buffer[byteIndex] = (byte)(c >>> 8);
            ++i;
        }

        return offset + length * 2;
    }
}
