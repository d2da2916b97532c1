/*
 * Holds the fixed list of certificate checksums that SignatureChecker compares against.
 * getExpectedHashes hands out a copy, so callers cannot change the array through it.
 */
package app.signature;

import java.util.Arrays;

public abstract class AllowedSignatures {
    /** Checksums of the accepted signing certificates. */
    protected static int[] EXPECTED_HASHES = {
            -165073,
            3149260,
            5829634,
            749826,
            1187513,
            6409724,
            6432821,
            -165073,
            883324,
            1769105,
            2344333};

    public static int[] getExpectedHashes() {
        return Arrays.copyOf(EXPECTED_HASHES, EXPECTED_HASHES.length);
    }
}
