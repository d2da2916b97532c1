/*
 * Decrypts data with a password-based AES cipher whose password is chosen by an IV type code,
 * which must match the type the encryptor recorded. createInstance resolves that password from the
 * device's Android ID, its serial or the built-in string. The constructor then derives the key and
 * initializes the cipher. If any step fails the cipher stays null and getPlainText returns null.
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

public class SecretKeyDecryptor extends SecretKeySecurity {

	private Cipher m_decryptCipher;

	public static SecretKeyDecryptor createInstance(Context context, int ivType) {

		String iv = null;

		switch (ivType) {

		case PASSWORD_IV_TYPE_ANDROID_ID:

			iv = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			break;

		case PASSWORD_IV_TYPE_SERIAL:

			iv = Build.SERIAL;
			break;

		case PASSWORD_IV_TYPE_BUILTIN:

			iv = PASSWORD_IV_BUILTIN;
			break;

		// An unknown type, including PASSWORD_IV_TYPE_UNDEFINED, leaves iv null, so the resulting
		// instance can never decrypt.
		default:

			break;

		}

		return new SecretKeyDecryptor(iv, ivType);
	}

	private SecretKeyDecryptor(String iv, int ivType) {

		if (null != iv) {
			boolean bSuccess = false;
			AlgorithmParameterSpec paramSpec;
			try {

				PBEKeySpec keyspec = new PBEKeySpec(iv.toCharArray(), SECRET_KEY_SALT, KEY_ITERATION_COUNT, 32);

				SecretKeyFactory skf = SecretKeyFactory.getInstance(KEY_FACTORY);
				SecretKey key = skf.generateSecret(keyspec);

				// The cipher parameters carry the same salt and iteration count as the key spec
				// and the encryptor, which is needed to reproduce the encryptor's key.
				paramSpec = new PBEParameterSpec(SECRET_KEY_SALT, KEY_ITERATION_COUNT);

				m_decryptCipher = Cipher.getInstance(KEY_FACTORY);
				m_decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
				bSuccess = true;

				// Type and password are recorded only after the cipher is ready.
				m_IVType = ivType;
				m_IV = iv;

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

			if (!bSuccess) {
				m_decryptCipher = null;
			}
		}
	}

	public byte[] getPlainText(byte[] cipherText) {

		byte[] plainText = null;

		if (null != m_decryptCipher) {

			try {
				// doFinal resets the cipher, so one instance can decrypt several buffers; a wrong
				// key or corrupt input usually ends in BadPaddingException and a null result.
				plainText = m_decryptCipher.doFinal(cipherText);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
		}

		return plainText;
	}
}
