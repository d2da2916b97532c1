/*
 * Encrypts data with the same password-based AES scheme as the decryptor, through one lazily
 * created shared instance. getInstance picks the password from the Android ID, then the device
 * serial, then the built-in string, moving on only when the previous source is null. It records
 * which source was used, so the type can be read back with getEncryptionIVType and handed to the
 * decryptor.
 */
package com.pelvaro.client.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SecretKeyEncryptor extends SecretKeySecurity {

	private Cipher m_encryptCipher;
	private static SecretKeyEncryptor m_instance = null;

	public static SecretKeyEncryptor getInstance(Context context) {

		if (null == m_instance) {

			String iv = null;
			int ivType = 0;

			iv = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			ivType = PASSWORD_IV_TYPE_ANDROID_ID;

			if (null == iv) {

				iv = Build.SERIAL;
				ivType = PASSWORD_IV_TYPE_SERIAL;
			}

			if (null == iv) {

				iv = PASSWORD_IV_BUILTIN;
				ivType = PASSWORD_IV_TYPE_BUILTIN;
			}

			// The instance is cached even if cipher setup failed, and every later getCipherText
			// call then returns null.
			m_instance = new SecretKeyEncryptor(iv, ivType);
		}

		return (m_instance);
	}

	/**
	 * Callers must pass a non-null password because toCharArray runs without a check; getInstance
	 * always supplies one.
	 */
	private SecretKeyEncryptor(String iv, int ivType) {
		boolean bStatus = false;
		AlgorithmParameterSpec paramSpec;

		try {

			PBEKeySpec keyspec = new PBEKeySpec(iv.toCharArray(), SECRET_KEY_SALT, KEY_ITERATION_COUNT, 32);

			SecretKeyFactory skf = SecretKeyFactory.getInstance(KEY_FACTORY);
			SecretKey key = skf.generateSecret(keyspec);

			paramSpec = new PBEParameterSpec(SECRET_KEY_SALT, KEY_ITERATION_COUNT);

			m_encryptCipher = Cipher.getInstance(KEY_FACTORY);
			m_encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

			m_IVType = ivType;
			m_IV = iv;

			bStatus = true;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		if (!bStatus) {
			m_encryptCipher = null;
		}
	}

	public byte[] getCipherText(byte[] plaintext) {

		byte[] cipherText = null;

		if (null != m_encryptCipher) {

			try {

				cipherText = m_encryptCipher.doFinal(plaintext);

			} catch (IllegalBlockSizeException e) {

				e.printStackTrace();
			} catch (BadPaddingException e) {

				e.printStackTrace();
			}
		}

		// Null when setup failed or doFinal threw; the cipher resets after doFinal, so the shared
		// instance can encrypt repeatedly.
		return (cipherText);
	}
}
