package com.pelvaro.client.module.pd.encrypt.SecureICA20;

import java.math.BigInteger;

public class SecureICAUtils {

    private SecureICAUtils() {

    }

    /**
     * Converts the `BigInteger` to a byte[]. Keep in mind what you're getting
     * back is a "binary encoded, big-endian, two's complement" representation of
     * the `BigInteger`. In some interop applications you may need to
     * zero-pad the front of the byte[] to fill out to your key size.
     */
    public static byte[] bigIntegerToByteArray(BigInteger bigIntegerP) {

        // toByteArray adds a leading zero byte when the top bit of a positive value is set; this
        // removes it, giving unsigned big-endian bytes. Zero becomes an empty array.
        byte[] bigArray = bigIntegerP.toByteArray();
        if (bigArray[0] == 0) {
            byte[] newArray = new byte[bigArray.length - 1];
            System.arraycopy(bigArray, 1, newArray, 0, newArray.length);
            bigArray = newArray;
        }
        return bigArray;
    }

    public static String bytesToHex(byte[] bytes) {

        // Each byte becomes two hex digits plus a space, so the result is three characters per
        // byte with a trailing space.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            String part = Integer.toHexString(b & 0xff);
            if (part.length() == 1) {
                sb.append('0');
            }
            sb.append(part);
            sb.append(" ");
        }
        return sb.toString();
    }
}
