/*
 * Gives one fixed set of Diffie-Hellman and RC5 limits. Every key length, default and maximum, is
 * 16 bytes (128 bits), and rounds default to 12 and may go up to 255. The prime is 64 bytes by
 * default and at most 128 bytes, at every encryption level.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

/**
 * RC5 with 128-bit keys and 12 rounds, over a Diffie-Hellman prime of 64 bytes (up to 128).
 */
class DomesticDHConstants implements DiffieHellmanConstants {
    /**
     * The default and the maximum are equal, so no profile can choose any key length but 16 bytes.
     */
    private static final int KEY_LEN = 16;
    private static final int ROUNDS = 12;
    private static final int MAX_ROUNDS = 255;

    /**
     * level is ignored, so every encryption level gets the same prime sizes.
     */
    public int getDefaultPrimeSize(byte level) { return 64; }

    public int getMaximumPrimeSize(byte level) { return 128; }

    public int getDefaultAuthEncryptKeyLen() { return KEY_LEN; }

    public int getMaximumAuthEncryptKeyLen() { return KEY_LEN; }

    public int getDefaultAuthDecryptKeyLen() { return KEY_LEN; }

    public int getMaximumAuthDecryptKeyLen() { return KEY_LEN; }

    public int getDefaultAuthEncryptRounds() { return ROUNDS; }

    public int getMaximumAuthEncryptRounds() { return MAX_ROUNDS; }

    public int getDefaultAuthDecryptRounds() { return ROUNDS; }

    public int getMaximumAuthDecryptRounds() { return MAX_ROUNDS; }

    public int getMaximumDataEncryptKeyLen() { return KEY_LEN; }

    public int getMaximumDataDecryptKeyLen() { return KEY_LEN; }

    public int getDefaultDataEncryptRounds() { return ROUNDS; }

    public int getMaximumDataEncryptRounds() { return MAX_ROUNDS; }

    public int getDefaultDataDecryptRounds() { return ROUNDS; }

    public int getMaximumDataDecryptRounds() { return MAX_ROUNDS; }
}
