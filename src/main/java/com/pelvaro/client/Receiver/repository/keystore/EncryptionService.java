/*
 * Declares byte-array encryption and decryption, which AndroidKeystoreCipher implements.
 */
package com.pelvaro.client.Receiver.repository.keystore;

public interface EncryptionService
{
    byte[] decrypt(final byte[] p0);
    
    byte[] encrypt(final byte[] p0);
}
