// Stand-in for the JSAFE toolkit's JSAFE_SecretKey (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// a symmetric key's bytes, as JSAFE_SymmetricCipher.getBlankKey hands it out, or of a given size range, as the first
// commit's JA_RC2Key makes it. Used by SecureICA's RC5.
package com.rsa.jsafe;

import java.util.Arrays;

public class JSAFE_SecretKey {
    private final String algorithm;
    private final int minBits;
    private final int maxBits;
    private byte[] keyData;

    JSAFE_SecretKey() {
        this(null, 0, Integer.MAX_VALUE);
    }

    JSAFE_SecretKey(String algorithm, int minBits, int maxBits) {
        this.algorithm = algorithm;
        this.minBits = minBits;
        this.maxBits = maxBits;
    }

    /** The size a new key gets when keyBitLength bits are asked for (-1: none asked). */
    int getKeyBitLength(int keyBitLength) {
        return keyBitLength;
    }

    public void setSecretKeyData(byte[] data, int offset, int length) {
        keyData = Arrays.copyOfRange(data, offset, offset + length);
    }

    byte[] getSecretKeyData() throws JSAFE_InvalidUseException {
        if (keyData == null) {
            throw new JSAFE_InvalidUseException("secret key has no data");
        }
        if (keyData.length * 8 < minBits || keyData.length * 8 > maxBits) {
            throw new JSAFE_InvalidUseException(algorithm + " key of " + keyData.length * 8 + " bits is out of range");
        }
        return keyData;
    }
}
