// Stand-in for the soft-token library's AesEngine (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// one AES-128 block at a time, through the platform's AES. Used by crypto2/AesBlockCipher.
package com.rsa.securidlib.crypto.aes;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEngine {
    private static final int BLOCK_SIZE = 16;

    private Cipher cipher;

    /** Takes the 16-byte key at keyOffset; encrypt picks the direction. */
    public void init(byte[] key, int keyOffset, boolean encrypt) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, keyOffset, BLOCK_SIZE, "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public int encryptBlock(byte[] input, int inOff, byte[] output, int outOff) {
        return processBlock(input, inOff, output, outOff);
    }

    public int decryptBlock(byte[] input, int inOff, byte[] output, int outOff) {
        return processBlock(input, inOff, output, outOff);
    }

    private int processBlock(byte[] input, int inOff, byte[] output, int outOff) {
        if (cipher == null) {
            throw new IllegalStateException("AES engine not initialised");
        }
        try {
            return cipher.update(input, inOff, BLOCK_SIZE, output, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
