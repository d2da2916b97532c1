/*
 * Encrypts and decrypts byte buffers for the two directions of a connection, using JSAFE ciphers
 * built from the keys and IVs held in a DiffieHellmanValues object. initKeys builds one template
 * cipher per direction, or switches that direction to plain copying when its key is null. encrypt
 * and decrypt each clone the template, initialise the clone with its key and a SecureRandom,
 * process one whole buffer and then clear the clone. The transformation asks for NoPad, so this
 * class pads outgoing data to 8 bytes itself and strips that padding after decryption. initKeys
 * can be called again at any time to switch keys and IVs for later calls.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;

final class RC5
{
    /**
     * Template ciphers that hold the algorithm and IV; they are only ever cloned, never
     * initialised or used directly.
     */
    private JSAFE_SymmetricCipher encryptor;
    private JSAFE_SymmetricCipher decryptor;
    private JSAFE_SecretKey encryptKey;
    private JSAFE_SecretKey decryptKey;
    /**
     * Set when initKeys finds no key for that direction; the matching method then returns a plain
     * copy of the input.
     */
    private boolean noEncrypt;
    private boolean noDecrypt;
    private RNG randomNumbers;

    RC5(DiffieHellmanValues values, RNG generator) throws CryptoException
    {
        randomNumbers = generator;
        initKeys(values);
    }

    // Pads to a multiple of 8 bytes; the last byte holds the pad length (1..8).
    private byte[] addPadding(byte[] data, int offset, int length)
    {
        final int PAD_BLOCK_SIZE = 8;
        // Always adds 1 to 8 bytes, so the last byte can hold the count: length 13 gives (13+8)&~7
        // = 16 with pad byte 8-5 = 3, and length 16 gives 24 with pad byte 8. Pad bytes other than
        // the last stay zero.
        int paddedLength = (length + PAD_BLOCK_SIZE) & ~(PAD_BLOCK_SIZE - 1);
        byte[] paddedData = new byte[paddedLength];
        System.arraycopy(data, offset, paddedData, 0, length);
        paddedData[paddedData.length - 1] = (byte) (PAD_BLOCK_SIZE - (length & (PAD_BLOCK_SIZE - 1)));
        return paddedData;
    }

    private JSAFE_SymmetricCipher getDecryptor() throws JSAFE_Exception, CloneNotSupportedException
    {
        // Working on a clone means each call starts from the template's set-up state, not from a
        // previous call's chaining state.
        JSAFE_SymmetricCipher copy = (JSAFE_SymmetricCipher) decryptor.clone();
        copy.decryptInit(decryptKey, randomNumbers.getSecureRandom());
        return copy;
    }

    private JSAFE_SymmetricCipher getEncryptor() throws JSAFE_Exception, CloneNotSupportedException
    {
        JSAFE_SymmetricCipher copy = (JSAFE_SymmetricCipher) encryptor.clone();
        copy.encryptInit(encryptKey, randomNumbers.getSecureRandom());
        return copy;
    }

    private byte[] removePadding(byte[] data) throws CryptoException
    {
        int len = data.length;
        // The count is read as unsigned; a count above 8 or above the buffer length is rejected,
        // e.g. last byte 3 in a 16-byte buffer keeps 13 bytes.
        int padBytes = data[len - 1] & 0xFF;
        if (padBytes > len || padBytes > 8)
        {
            throw new CryptoException("Cryptographic padding error",
                new IllegalArgumentException(padBytes + " pad bytes"));
        }
        byte[] unpaddedData = new byte[len - padBytes];
        System.arraycopy(data, 0, unpaddedData, 0, unpaddedData.length);
        return unpaddedData;
    }

    byte[] decrypt(byte[] data, int offset, int length) throws CryptoException
    {
        if (noDecrypt)
        {
            // Even in pass-through the caller gets a new array that starts at index 0.
            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, copy.length);
            return copy;
        }
        try
        {
            final JSAFE_SymmetricCipher cipher = getDecryptor();
            cipher.getOutputBufferSize(length);
            byte[] decrypted = new byte[cipher.getOutputBufferSize(length)];
            int off = cipher.decryptUpdate(data, offset, length, decrypted, 0);
            // Any JSAFE_Exception from these steps is rethrown as CryptoException.
            cipher.decryptFinal(decrypted, off);
            // Clears the clone's key material; the template and its key stay usable for the next
            // call.
            cipher.clearSensitiveData();
            return removePadding(decrypted);
        } catch (JSAFE_Exception e)
        {
            throw new CryptoException("Decryption failed", e);
        } catch (CloneNotSupportedException e)
        {
            throw new CryptoException("Decryption failed", e);
        }
    }

    /**
     * The first headerSize bytes of the result are left zero for the caller to fill. The
     * ciphertext, or the plain copy in pass-through, starts right after them.
     */
    byte[] encrypt(byte[] data, int offset, int length, int headerSize) throws CryptoException
    {
        if (noEncrypt)
        {
            byte[] copy = new byte[length + headerSize];
            System.arraycopy(data, offset, copy, headerSize, length);
            return copy;
        }
        try
        {
            final JSAFE_SymmetricCipher cipher = getEncryptor();
            byte[] paddedData = addPadding(data, offset, length);
            // The buffer is sized from the padded length, e.g. 13 data bytes pad to 16, plus the
            // header.
            byte[] encrypted = new byte[cipher.getOutputBufferSize(paddedData.length) + headerSize];
            int off = cipher.encryptUpdate(paddedData, 0, paddedData.length, encrypted, headerSize);
            cipher.encryptFinal(encrypted, off);
            cipher.clearSensitiveData();
            return encrypted;
        } catch (JSAFE_Exception e)
        {
            throw new CryptoException("Encryption failed", e);
        } catch (CloneNotSupportedException e)
        {
            throw new CryptoException("Encryption failed", e);
        }
    }

    void initKeys(DiffieHellmanValues values) throws CryptoException
    {
        // Built from values.getRounds(), with CBC and no cipher padding, because addPadding and
        // removePadding handle padding.
        String algorithm =
            "RC5-0x10-32-" + values.getRounds() + "/" + "CBC" + "/"
                + "NoPad";
        try
        {
            byte[] keyBytes;

            // A null key turns off that direction; its IV is read only when a key is present.
            final byte[] key = values.getEncryptKey();
            if (key == null)
            {
                noEncrypt = true;
            } else
            {
                final JSAFE_SymmetricCipher sym = JSAFE_SymmetricCipher
                    .getInstance(algorithm, "Java");
                final JSAFE_SecretKey secretKey = sym.getBlankKey();
                this.encryptKey = secretKey;
                secretKey.setSecretKeyData(key, 0, key.length);
                final byte[] iv = values.getEncryptInitVector();
                sym.setIV(iv, 0, iv.length);
                this.encryptor = sym;
            }

            keyBytes = values.getDecryptKey();
            if (keyBytes == null)
            {
                noDecrypt = true;
            } else
            {
                final JSAFE_SymmetricCipher sym = JSAFE_SymmetricCipher
                    .getInstance(algorithm, "Java");
                final JSAFE_SecretKey secretKey = sym.getBlankKey();
                this.decryptKey = secretKey;
                secretKey.setSecretKeyData(keyBytes, 0, keyBytes.length);
                final byte[] iv = values.getDecryptInitVector();
                sym.setIV(iv, 0, iv.length);
                this.decryptor = sym;
            }
        } catch (JSAFE_Exception e)
        {
            throw new CryptoException("Initialisation failed", e);
        }
    }
}
