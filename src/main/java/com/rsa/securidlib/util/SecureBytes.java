package com.rsa.securidlib.util;

import com.rsa.securidlib.crypto.CryptoManager;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * A SecureBytes is a class for storage of sensitive information, actually just a series of bytes.
 * It keeps the bytes encrypted in memory and provides methods for
 * securely wiping out the information when the SecureBytes are no longer needed.
 */
public final class SecureBytes
{
	private byte[] ciphertext;
	private byte[] wrappedKey;
	private byte[] nonce;
	private int length = 0;

	private static CryptoManager cipher = null;

	public static void wipe(byte[] secret) throws InvalidParameterException, EncryptFailException
	{
		// The bytes are overwritten with zeros, then ones, then by the engine. The engine step
		// only runs once a CryptoManager has been created.
		zeroFill(secret);
		fillOnes(secret);
		eraseWithEngine(secret);		
	}
	/**
	 * This is the length of the random nonce that seeds the key wrapping.
	 */
	private int keySize()
	{
		// size of the nonce buffer
		return 401;
	}
	
	/**
	 * Wipe a byte array with 0x00.
	 * @param secret the array to be erased
	 */
	private static void zeroFill(byte[] secret)
	{
		if (secret != null)
		{
			int lz = secret.length;
			for(int i = 0; i < lz; i++)
			{
				secret[i] = (byte)0x00;
			}
		}
	}//zeroFill

	/**
	 * Wipe a byte array with 0xFF.
	 * @param secret the array to be erased
	 */
	private static void fillOnes(byte[] secret)
	{
		if (secret != null)
		{
			int lo = secret.length;
			for(int i = 0; i < lo; i++)
			{
				secret[i] = (byte)0xFF;
			}
		}
	}//fillOnes
	

	public void destroy() throws InvalidParameterException, EncryptFailException {
		wipe( ciphertext );
		wipe( wrappedKey );
		
		// After this, getBytes returns null, because decrypt needs ciphertext.
		ciphertext = null;
		wrappedKey = null;
	}

	/**
	 * This method generates a crypto key, holds it in memory in wrappedKey, and uses it to encrypt the plaintext data.
	 * @param plainBytes the data to be stored
	 */
	private void storeData( byte[] plainBytes ) throws EncryptFailException, InvalidParameterException
	{
		// The CryptoManager is created lazily and shared by all instances.
		if ( cipher == null )
			cipher = CryptoManager.getInstance();
		// A null input stores nothing, so getBytes later returns null.
		if ( plainBytes != null )
		{
			length = plainBytes.length;
			encryptData( plainBytes );
		}
	}

	private static void eraseWithEngine( byte[] data ) throws InvalidParameterException, EncryptFailException
	{
		if ( (data != null) && (cipher != null) )
		{
			cipher.reset( data );
		}
		return;
	}


	private byte[] decrypt() throws DecryptFailException, InvalidParameterException
	{
		byte[] plainBytes = null;
		try
		{
			if ((ciphertext != null) && (cipher != null))
			{
				byte[] plainKey = deriveKey();
				plainBytes = cipher.decrypt( ciphertext, plainKey );
			}
		}
		catch (EncryptFailException ef)
		{
			throw new DecryptFailException();
		}
		return plainBytes;
	}

	/**
	 * On the first call a random 144-byte key is created, wrapped under a key scrambled from a
	 * fresh nonce, and returned. Later calls unwrap the same key using the saved nonce.
	 */
	private byte[] deriveKey() throws EncryptFailException, InvalidParameterException, DecryptFailException
	{
		byte[] partialKey = null;
		byte[] twoPartKey = null;
		byte[] wrappKey = null;
		if ( wrappedKey == null )
		{
			if ( cipher != null )
			{
				int keySize = keySize();
				nonce = new byte[ keySize ];
				cipher.reset( nonce );
				twoPartKey = new byte[ 144 ];
				cipher.reset( twoPartKey );
				wrappKey = cipher.scramble( nonce );
				wrappedKey = cipher.encrypt( twoPartKey, wrappKey );
				partialKey = twoPartKey;
				twoPartKey = null;
			}
		}
		else
		{
			// This relies on cipher already being set, which any earlier first call guarantees.
			wrappKey = cipher.scramble( nonce );
			partialKey = cipher.decrypt( wrappedKey, wrappKey );
		}
	
		return partialKey;
	}//deriveKey

	public byte[] getBytes() throws DecryptFailException, InvalidParameterException
	{
		return this.decrypt();
	}

	/**
	 * @param bytes	The sensitive data array that is given to the constructor to be stored securely.
	 */
	public SecureBytes( byte[] bytes ) throws EncryptFailException, InvalidParameterException 
	{
		storeData( bytes );
		return;
	}

	/**
	 * Encrypt the data using a derived key.
	 * @param plaintextBytes the data to be encrypted
	 */
	private void encryptData(byte[] plaintextBytes) throws EncryptFailException, InvalidParameterException
	{
		try
		{
			byte[] plainKey = null;
			if ( (cipher != null) && (plaintextBytes !=null) )
			{
				plainKey = this.deriveKey();
				ciphertext = cipher.encrypt( plaintextBytes, plainKey);
			}
		}
		catch (DecryptFailException df)
		{
			throw new EncryptFailException();
		}
		
		return;
	}
}//SecureBytes
