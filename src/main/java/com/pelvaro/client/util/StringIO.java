/*
 * Encodes strings into byte buffers, two bytes per char with the low byte first, or one byte per
 * char keeping its low eight bits. It also decodes them until a zero terminator or the end of the
 * buffer. The size helpers give the byte count that a write needs.
 */
package com.pelvaro.client.util;

public class StringIO {

    /**
     * includeNull adds terminator slots, e.g. "ab" with 1 gives (2+1)*2 = 6 bytes.
     */
    public static final int getUnicodeStringSize(String s, int includeNull) {
        return (s.length() + includeNull) * 2;
    }

    public static final int getAsciiStringSize(String s, int includeNull) {
        return s.length() + includeNull;
    }

    public static final int writeUnicodeString(byte[] bytes, int index, String s) {
        return writeUnicodeString(bytes, index, s, s.length());
    }

    /**
     * Writes at most length chars and no terminator, and returns the index just past the last byte
     * written, e.g. index 4 with "ab" returns 8.
     */
    public static final int writeUnicodeString(byte[] bytes, int index, String s, int length) {
        int start = index;
        length = Math.min(s.length(), length);
        for (int i = 0; i < length; i++, index += 2) {
            char c = s.charAt(i);
            bytes[index] = (byte)c;
            bytes[index + 1] = (byte)(c >>> 8);
        }
        return (index - start) + start;
    }

    public static final void writeAsciiString(byte[] bytes, int index, String s) {
        int length = s.length();
        for (int i = 0; i < length; i++, index++) {
            bytes[index] = (byte)s.charAt(i);
        }
    }

    public static String readUnicodeString(byte[] packet, int index) {
        StringBuffer sb = new StringBuffer();
        int c;
        // The bound length-1 ensures both bytes of a pair exist, so an odd trailing byte is
        // ignored.
        for (int i = index; i < packet.length-1; i += 2) {
            if (packet[i] == 0 && packet[i+1] == 0) {
                break;
            } else {
                c = (packet[i] & 0xff) | ((packet[i+1] & 0xff) << 8);
                sb.append((char)c);
            }
        }

        return sb.toString();
    }

    public static String readAsciiString(byte[] packet, int index) {
        StringBuffer sb = new StringBuffer();
        for (int i = index; i < packet.length; i++) {
            if (packet[i] == 0) {
                break;
            } else {
                sb.append((char)(packet[i] & 0xff));
            }
        }

        return sb.toString();
    }
}
