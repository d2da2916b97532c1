/*
 * Encrypts or decrypts a whole buffer in one call. TokenVerifier gets instances from CipherFactory
 * and calls decrypt on base64-decoded key blocks.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public interface BlockCipher {
	public abstract byte[] encrypt(byte[] buffer)
			throws EncryptFailException, InvalidParameterException;
	public abstract byte[] decrypt(byte[] buffer)
			throws DecryptFailException, InvalidParameterException;
}
