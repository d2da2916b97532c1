/*
 * Encrypts and decrypts byte arrays with an AES-256 GCM key held in the Android keystore under a
 * fixed alias. One shared instance is built when the class loads, and it opens the keystore. Each
 * encrypt or decrypt call first creates the key if the alias is absent, then runs the cipher.
 * Encrypted output is the IV followed by ciphertext and tag, and decrypt splits its input the same
 * way, so data round-trips only while that key stays in the keystore. Checked exceptions are
 * rethrown unchanged, without being declared.
 */
package com.pelvaro.client.Receiver.repository.keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AndroidKeystoreCipher implements EncryptionService {
	private static AndroidKeystoreCipher instance;
	private String keyAlias;
	private KeyStore keyStore;

	static {
		// Built eagerly from the application context while the class loads, before getInstance can
		// be called.
		AndroidKeystoreCipher.instance = new AndroidKeystoreCipher(CitrixApplication.getAppContext());
	}

	public AndroidKeystoreCipher(final Context context) {
		this.keyAlias = "GenerateKey";
		this.keyStore = null;
		// Loading with a null parameter opens the platform keystore, which needs no password. A
		// failure is only logged, leaving keyStore null, or set but not loaded, so later key
		// lookups fail.
		try {
			(this.keyStore = KeyStore.getInstance("AndroidKeyStore")).load(null);
		}
		catch (KeyStoreException e) {
			AppLogger.info("Encryption", AppLogger.stackTraceOf(e));
		}
		catch (CertificateException e2) {
			AppLogger.info("Encryption", AppLogger.stackTraceOf(e2));
		}
		catch (NoSuchAlgorithmException e3) {
			AppLogger.info("Encryption", AppLogger.stackTraceOf(e3));
		}
		catch (IOException e4) {
			AppLogger.info("Encryption", AppLogger.stackTraceOf(e4));
		}
	}

	// Input layout: 12-byte GCM IV followed by the ciphertext.
	private byte[] decryptBytes(final byte[] array) {
		try {
			// Input must be at least 13 bytes, the 12-byte IV plus at least one more; shorter
			// input throws InvalidAlgorithmParameterException through the unchecked rethrow.
			if (array.length < 13) {
				throw new InvalidAlgorithmParameterException();
			}
			final byte[] copyOfRange = Arrays.copyOfRange(array, 0, 12);
			final byte[] copyOfRange2 = Arrays.copyOfRange(array, 12, array.length);
			final SecretKey secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(this.keyAlias, (KeyStore.ProtectionParameter) null)).getSecretKey();
			final Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
			// Mode 2 is Cipher.DECRYPT_MODE. The 128-bit tag length must match what encryption
			// produced, and doFinal throws if the tag does not verify.
			instance.init(2, secretKey, new GCMParameterSpec(128, copyOfRange));
			return instance.doFinal(copyOfRange2);
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	// Output layout: generated IV followed by the ciphertext.
	private byte[] encryptBytes(final byte[] array) {
		try {
			final SecretKey secretKey = ((KeyStore.SecretKeyEntry) this.keyStore.getEntry(this.keyAlias, (KeyStore.ProtectionParameter) null)).getSecretKey();
			final Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
			// Mode 1 is Cipher.ENCRYPT_MODE. No IV is passed, so the keystore generates a fresh
			// random one on each call.
			instance.init(1, secretKey);
			final byte[] iv = instance.getIV();
			final byte[] doFinal = instance.doFinal(array);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// Used only in the log line; the IV length is not written to the output, so
			// decryptBytes assumes a 12-byte IV.
			final byte b = (byte) iv.length;
			byteArrayOutputStream.write(iv);
			byteArrayOutputStream.write(doFinal);
			AppLogger.warn("encrypt", "ivLength::dataLength" + b + "::" + doFinal.length);
			return byteArrayOutputStream.toByteArray();
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Both public operations call this before they touch the key.
	 */
	private void ensureKeyExists() {
		this.createKeyIfMissing();
	}

	private void createKeyIfMissing() {
		try {
			if (!this.keyStore.containsAlias(this.keyAlias)) {
				final KeyGenerator instance = KeyGenerator.getInstance("AES", "AndroidKeyStore");
				// Purpose 3 combines PURPOSE_ENCRYPT (1) and PURPOSE_DECRYPT (2), so one key
				// serves both directions.
				final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(this.keyAlias, 3);
				builder.setBlockModes(new String[] { "GCM" });
				builder.setKeySize(256);
				// Randomized encryption rejects caller-supplied IVs when encrypting, which is why
				// encryptBytes reads the IV back from the cipher.
				builder.setRandomizedEncryptionRequired(true);
				builder.setUserAuthenticationRequired(false);
				builder.setEncryptionPaddings(new String[] { "NoPadding" });
				instance.init(builder.build());
				instance.generateKey();
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public static EncryptionService getInstance() {
		return AndroidKeystoreCipher.instance;
	}

	@Override
	public byte[] decrypt(final byte[] array) {
		this.ensureKeyExists();
		return this.decryptBytes(array);
	}

	@Override
	public byte[] encrypt(final byte[] array) {
		this.ensureKeyExists();
		return this.encryptBytes(array);
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable propagates as it is.
		// The declared return type only lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
