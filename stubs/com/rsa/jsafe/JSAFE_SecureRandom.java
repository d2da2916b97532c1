// Stand-in for the JSAFE toolkit's JSAFE_SecureRandom (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// a random generator, handing on to the platform's SecureRandom whatever generator name is asked for.
// SecureICA's CanLoad makes one by reflection to prove the toolkit is there.
package com.rsa.jsafe;

import java.security.SecureRandom;

public class JSAFE_SecureRandom extends SecureRandom {
    /** The seed quality that SecureConfiguration reads: the platform generator seeds itself. */
    public static final int f = 0;

    private JSAFE_SecureRandom() {
    }

    public static JSAFE_SecureRandom getInstance(String algorithm, String device) {
        return new JSAFE_SecureRandom();
    }
}
