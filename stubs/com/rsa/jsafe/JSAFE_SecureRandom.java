// Stand-in for the JSAFE toolkit's JSAFE_SecureRandom (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// a random generator. "MD5Random" and "SHA1Random" are the first commit's JG_ChainDigestRandom over its JA_MD5 or
// JA_SHA1, seeded from the platform; any other name hands on to the platform's SecureRandom.
// SecureICA's CanLoad makes an MD5Random by reflection to prove the toolkit is there.
package com.rsa.jsafe;

import java.security.SecureRandom;

public class JSAFE_SecureRandom extends SecureRandom {
    /** The seed quality that SecureConfiguration reads: the platform generator seeds itself. */
    public static final int f = 0;

    protected JSAFE_SecureRandom() {
    }

    public static JSAFE_SecureRandom getInstance(String algorithm, String device) {
        JA_AlgaeDigest digest = "MD5Random".equals(algorithm) ? new JA_MD5()
                : "SHA1Random".equals(algorithm) ? new JA_SHA1() : null;
        if (digest == null) {
            return new JSAFE_SecureRandom();
        }
        JG_ChainDigestRandom random = new JG_ChainDigestRandom(new JA_AlgaeChainDigestRandom(digest));
        random.autoseed();
        return random;
    }

    public void generateRandomBytes(byte[] output, int offset, int length) {
        byte[] bytes = new byte[length];
        super.nextBytes(bytes);
        System.arraycopy(bytes, 0, output, offset, length);
    }

    @Override
    public void nextBytes(byte[] bytes) {
        generateRandomBytes(bytes, 0, bytes.length);
    }

    /** The platform generator keeps no sensitive data of its own. */
    public void clearSensitiveData() {
    }

    /** The toolkit's FIPS level settings are not kept by this stand-in: there is nothing to copy. */
    void setJSAFELevelValues(JSAFE_SecureRandom from) {
    }
}
