/*
 * Adapts the library's AndroidBlockCipher and CryptoEngine to the CryptoProvider interface.
 * loadKey sets the key on the cipher, and transformData hands its input and both BigNumber
 * parameters to the engine together with that same cipher, so a transform uses whatever key
 * loadKey last applied.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.crypto.math.BigNumber;
import com.rsa.crypto.CryptoEngine;
import com.rsa.crypto.exceptions.CryptoException;
import com.rsa.ctkip.client.CryptoProvider;
import com.rsa.securidlib.android.crypto.AndroidBlockCipher;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public class CryptoWrapper implements CryptoProvider
{
	private AndroidBlockCipher cipher = AndroidBlockCipher.getInstance();
	private CryptoEngine codec = CryptoEngine.getInstance();

	@Override
	public void loadKey(byte[] key) throws EncryptFailException
	{
		// A null or empty key is ignored without error, so the cipher keeps any key it already
		// had.
		if (key == null || key.length == 0)
			return;
		
		try {
			cipher.setKey(key);
		} catch (CryptoException e) {
			// The CryptoException is replaced by EncryptFailException, and its cause is not
			// carried over.
			throw new EncryptFailException();
		}
	}

	@Override
	public byte[] transformData(byte[] inData, BigNumber fromParam, BigNumber toParam) throws InvalidParameterException {
		if (inData == null || fromParam == null || toParam == null)
			throw new InvalidParameterException();
		return codec.transform(inData, fromParam, toParam, cipher);
	}

	@Override
	public boolean isInitialized() {
		// Reports ready unconditionally, even if no key has been loaded.
		return true;
	}

}
