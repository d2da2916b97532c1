// Stand-in for the JSAFE toolkit's JSAFE_SecretKey (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals):
// a symmetric key's bytes, as JSAFE_SymmetricCipher.getBlankKey hands it out. Used by SecureICA's RC5.
package com.rsa.jsafe;

import java.util.Arrays;

public class JSAFE_SecretKey {
    private byte[] keyData;

    JSAFE_SecretKey() {
    }

    public void setSecretKeyData(byte[] data, int offset, int length) {
        keyData = Arrays.copyOfRange(data, offset, offset + length);
    }

    byte[] getSecretKeyData() throws JSAFE_InvalidUseException {
        if (keyData == null) {
            throw new JSAFE_InvalidUseException("secret key has no data");
        }
        return keyData;
    }
}
