/*
 * An int value read as bit flags; hasAll holds only when every bit of check is set, and withBits
 * sets or clears bits.
 */
package com.pelvaro.hdx.client.util;

public interface IntFlags extends IntValue {

    boolean isSet(int flag);


    static class BitUtils {

        public static boolean hasAll(int flag, int check) {
            return (flag & check) == check;
        }

        public static int withBits(int flags, int bits, boolean set) {
            return set ? flags | bits : flags & (~bits);
        }

    }
    
}
