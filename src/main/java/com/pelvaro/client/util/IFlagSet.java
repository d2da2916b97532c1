/*
 * Int value read as a bit set, with static helpers to test and change bits.
 */
package com.pelvaro.client.util;

public interface IFlagSet extends CtxIntSupplier {
    boolean isSet(int flags);

    static final int NONE = 0;
    static final int ALL = -1;

    static class Impl {
        public static boolean isSet(int flags, int flagsToTest) {
            // True only if every tested bit is set. Flags 6 tested with 2 give true, with 3 give
            // false, and testing NONE is always true.
            return (flags & flagsToTest) == flagsToTest;
        }

        public static int set(int flags, int flagsToSet, boolean set) {
            return set ? flags | flagsToSet : ~flagsToSet & flags;
        }
    }
}
