package com.pelvaro.hdx.client.util;

/**
 * Util class for unsigned int
 */

public class UnsignedInts
{
    /**
     * Converts an int to a long unsigned value 
     * @param n input int value 
     * @return corresponding unsigned long value
     */
    public static long toUnsignedLong(int n)  {
              // Adding 2^32 to a negative int gives its unsigned value, so -1 becomes 4294967295.
              return n >= 0 ? n : n + 0x100000000L;
    }
}
