// Stand-in for the soft-token library's CryptoEngine (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// CT-KIP's public-key step. transform encrypts data with the provisioning server's RSA key (modulus,
// exponent) under PKCS #1 v1.5, through the platform's RSA. Used by android/crypto/CryptoWrapper.
package com.rsa.crypto;

import com.rsa.crypto.math.BigNumber;
import com.rsa.securidlib.android.crypto.AndroidBlockCipher;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public final class CryptoEngine {
    private static final CryptoEngine INSTANCE = new CryptoEngine();

    private CryptoEngine() {
    }

    public static CryptoEngine getInstance() {
        return INSTANCE;
    }

    /** Refuses when no key was loaded into the cipher first, as CtkipClient always does. */
    public byte[] transform(byte[] data, BigNumber modulus, BigNumber exponent, AndroidBlockCipher cipher)
            throws InvalidParameterException {
        if (!cipher.hasKey()) {
            throw new InvalidParameterException("no key loaded");
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            return rsa.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }
}
