/*
 * Encrypts and decrypts byte arrays with a 256-bit AES-GCM key kept in the Android keystore under
 * one fixed alias, creating the key the first time either direction is used. Both public methods
 * call ensureKey before the private cipher step, so the keystore entry exists before it is
 * fetched. encryptData emits the cipher-chosen IV followed by ciphertext and tag, and decryptData
 * splits its input back at byte 12. A shared instance is built when the class initialises and is
 * returned by getInstance.
 */
package app.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeystoreEncryption implements Encryptor {
    private static final KeystoreEncryption INSTANCE = new KeystoreEncryption();
    private final String keyAlias = "GenerateKey";
    /**
     * Stays null when the keystore type cannot be obtained, because the constructor only logs
     * failures.
     */
    private KeyStore keyStore = null;

    public KeystoreEncryption() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore = keyStore;
            // The AndroidKeyStore provider must be loaded before it can be queried, and it takes
            // no stream or password, hence the null argument.
            keyStore.load(null);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            Log.e("Encryption", Log.getStackTraceString(e));
        }
    }

    private byte[] decryptData(byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Inputs shorter than 13 bytes cannot hold the 12-byte IV plus any ciphertext, so they are
        // rejected before splitting.
        if (input.length < 13) {
            throw new InvalidAlgorithmParameterException();
        }
        byte[] info = Arrays.copyOfRange(input, 0, 12);
        byte[] toDecrypt = Arrays.copyOfRange(input, 12, input.length);
        // getEntry returns the entry that ensureKey created; the cast assumes the alias holds a
        // secret key.
        SecretKey key = ((KeyStore.SecretKeyEntry) this.keyStore.getEntry("GenerateKey", null)).getSecretKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 2 is Cipher.DECRYPT_MODE. The 128-bit tag is checked in doFinal, which throws a
        // BadPaddingException subtype if the IV or ciphertext was altered.
        cipher.init(2, key, new GCMParameterSpec(128, info));
        return cipher.doFinal(toDecrypt);
    }

    private byte[] encryptData(byte[] inputBytes) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey key = ((KeyStore.SecretKeyEntry) this.keyStore.getEntry("GenerateKey", null)).getSecretKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is Cipher.ENCRYPT_MODE. No IV is passed because the key requires randomized
        // encryption, so the keystore picks a fresh IV for every call and getIV reads it back.
        cipher.init(1, key);
        byte[] iv = cipher.getIV();
        byte[] outputBytes = cipher.doFinal(inputBytes);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // ivLength feeds only the log line. No length prefix is written, so decryptData depends on
        // the IV sitting in the first 12 bytes.
        byte ivLength = (byte) iv.length;
        // The IV is written first and the ciphertext second, matching the split in decryptData.
        byteArrayOutputStream.write(iv);
        byteArrayOutputStream.write(outputBytes);
        Log.i("encrypt", "ivLength::dataLength" + ((int) ivLength) + "::" + outputBytes.length);
        return byteArrayOutputStream.toByteArray();
    }

    private void ensureKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // An existing key is reused. Generating again under the same alias would replace it and
        // leave earlier ciphertexts undecryptable.
        if (!this.keyStore.containsAlias("GenerateKey")) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Purpose 3 is PURPOSE_ENCRYPT (1) OR PURPOSE_DECRYPT (2), so the one key serves both
            // directions.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("GenerateKey", 3);
            builder.setBlockModes("GCM");
            builder.setKeySize(256);
            // This forbids caller-supplied IVs when encrypting, which is why encryptData
            // initialises the cipher without parameters.
            builder.setRandomizedEncryptionRequired(true);
            builder.setUserAuthenticationRequired(false);
            builder.setEncryptionPaddings("NoPadding");
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        }
    }

    public static Encryptor getInstance() {
        return INSTANCE;
    }

    @Override
    public byte[] decrypt(byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Log.i("Encryption", "decrypt function++");
        ensureKey();
        return decryptData(input);
    }

    @Override
    public byte[] encrypt(byte[] inputBytes) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Log.i("Encryption", "encrypt function++");
        ensureKey();
        return encryptData(inputBytes);
    }
}
