// Stand-in for the soft-token library's platform cipher factory (com.rsa soft-token library, not on Maven Central; the
// first commit holds only the sdtid.CipherFactory interface that the token-file import calls): AES-128 blocks through
// the platform's javax.crypto. createDecryptor gives the bare block cipher that sdtid.ChainedCipher chains into its
// CBC MACs, createCipher CBC from the given vector (TokenVerifier keeps the last block of its key derivations), and
// createEncryptor counter mode, whose forward cipher opens the file's secret and seed.
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.BlockCipher;
import com.rsa.securidlib.sdtid.CipherFactory;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherFactory implements CipherFactory {
    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    public int getKeyLength() {
        return 16;
    }

    @Override
    public BlockCipher createEncryptor(byte[] key, byte[] iv) throws InvalidParameterException {
        return new AesCipher("AES/CTR/NoPadding", key, iv);
    }

    @Override
    public BlockCipher createDecryptor(byte[] key) throws InvalidParameterException {
        return new AesCipher("AES/ECB/NoPadding", key, null);
    }

    @Override
    public BlockCipher createCipher(byte[] key, byte[] iv) throws InvalidParameterException {
        return new AesCipher("AES/CBC/NoPadding", key, iv);
    }

    private static final class AesCipher implements BlockCipher {
        private final String transformation;
        private final SecretKeySpec key;
        private final IvParameterSpec iv;

        AesCipher(String transformation, byte[] key, byte[] iv) throws InvalidParameterException {
            if (key == null || key.length == 0 || (iv == null) != transformation.contains("ECB")) {
                throw new InvalidParameterException();
            }
            this.transformation = transformation;
            this.key = new SecretKeySpec(key, "AES");
            this.iv = iv == null ? null : new IvParameterSpec(iv);
        }

        @Override
        public byte[] encrypt(byte[] buffer) throws EncryptFailException, InvalidParameterException {
            try {
                return run(Cipher.ENCRYPT_MODE, buffer);
            } catch (GeneralSecurityException e) {
                throw new EncryptFailException();
            }
        }

        @Override
        public byte[] decrypt(byte[] buffer) throws DecryptFailException, InvalidParameterException {
            try {
                return run(Cipher.DECRYPT_MODE, buffer);
            } catch (GeneralSecurityException e) {
                throw new DecryptFailException();
            }
        }

        private byte[] run(int mode, byte[] buffer) throws GeneralSecurityException, InvalidParameterException {
            if (buffer == null) {
                throw new InvalidParameterException();
            }
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, key, iv);
            return cipher.doFinal(buffer);
        }
    }
}
