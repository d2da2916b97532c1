/*
 * The contract for the crypto backend that CryptoManager forwards to. encrypt and decrypt take
 * data plus an IV, reset takes a seed, and getDeviceIds returns a Vector. CryptoManager calls
 * encrypt, decrypt and reset while holding the delegate's monitor.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

public interface CryptoDelegate
{
	public Vector getDeviceIds() throws DeviceIDInaccessibleException;
	
	public byte[] decrypt(byte[] cipher, byte[] iv) throws DecryptFailException, InvalidParameterException;

	public void reset(byte[] seed) throws InvalidParameterException, EncryptFailException;

	public byte[] encrypt(byte[] plain, byte[] iv) throws EncryptFailException, InvalidParameterException;
}
