/*
 * Contract for turning bytes into a self-contained encrypted blob and back. Encryption in this
 * package prepends the IV to the ciphertext, so decrypt expects exactly what encrypt returned.
 */
package com.pelvaro.client.Receiver.repository.keystore;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface IEncryption {
    /**
     * In Encryption, the first call may also create keys, so keystore and key generation
     * exceptions can arise, not only cipher ones.
     */
    public byte[] encrypt(final byte[] input) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, UnrecoverableEntryException, NoSuchPaddingException;
    public byte[] decrypt(final byte[] input) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, UnrecoverableEntryException, InvalidKeyException;

}
