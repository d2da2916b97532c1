// Stand-in for the soft-token library's KeyedHasher (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// a keyed hash (HMAC-SHA256 from the platform) over the bytes given to update. Used by TokenMapper.
package com.rsa.securidlib.android.hash;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyedHasher {
    private final Mac mac;

    public KeyedHasher(byte[] key) throws InvalidParameterException, CryptoInitializationException {
        if (key == null || key.length == 0) {
            throw new InvalidParameterException();
        }
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException();
        }
    }

    public void update(byte[] data) throws InvalidParameterException {
        if (data == null) {
            throw new InvalidParameterException();
        }
        mac.update(data);
    }

    public byte[] digest() {
        return mac.doFinal();
    }
}
