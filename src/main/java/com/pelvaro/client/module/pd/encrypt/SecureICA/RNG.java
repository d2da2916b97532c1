package com.pelvaro.client.module.pd.encrypt.SecureICA;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The random source of one SecureICA protocol driver's key agreement and RC5 ciphers.
 */
class RNG {
    private final SecureRandom secureRandom;

    RNG() throws CryptoException {
        try {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException("RNG failed to construct");
        }
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }
}
