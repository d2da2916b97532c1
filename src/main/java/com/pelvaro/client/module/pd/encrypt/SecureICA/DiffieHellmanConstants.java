/*
 * Defines the defaults and upper limits that a SecureICA profile may choose for the Diffie-Hellman
 * prime size and for the RC5 key lengths and round counts. These cover the authentication ciphers
 * and the data ciphers in each direction.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

/**
 * Defaults and upper limits of the Diffie-Hellman and RC5 parameters that a profile may set.
 */
interface DiffieHellmanConstants {
    /**
     * The encryption level is passed in so that an implementation can vary the prime size by
     * level.
     */
    int getDefaultPrimeSize(byte level);

    int getMaximumPrimeSize(byte level);

    int getDefaultAuthEncryptKeyLen();

    int getMaximumAuthEncryptKeyLen();

    int getDefaultAuthDecryptKeyLen();

    int getMaximumAuthDecryptKeyLen();

    int getDefaultAuthEncryptRounds();

    int getMaximumAuthEncryptRounds();

    int getDefaultAuthDecryptRounds();

    int getMaximumAuthDecryptRounds();

    /**
     * Data-cipher key lengths have only a maximum here, and their rounds have both a default and a
     * maximum.
     */
    int getMaximumDataEncryptKeyLen();

    int getMaximumDataDecryptKeyLen();

    int getDefaultDataEncryptRounds();

    int getMaximumDataEncryptRounds();

    int getDefaultDataDecryptRounds();

    int getMaximumDataDecryptRounds();
}
