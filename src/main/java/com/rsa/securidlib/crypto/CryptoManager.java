/*
 * A process-wide singleton that forwards crypto calls to one CryptoDelegate and adds scramble, a
 * derivation built from chained CMACs computed by CmacGenerator. setDelegate can succeed only
 * once. Until it does, encrypt and decrypt return null, reset does nothing and getDeviceIds
 * returns null. encrypt, decrypt and reset lock on the delegate object, so those calls made
 * through this manager run one at a time; getDeviceIds is forwarded without the lock.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto2.CmacGenerator;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

public final class CryptoManager implements CryptoDelegate
{
	private static CryptoManager instance=null;
	private CryptoDelegate delegate;

	/**
	 * Synchronized so two threads racing on the first call cannot create two instances.
	 */
	public static synchronized CryptoManager getInstance()
	{
		if (instance == null)
			instance = new CryptoManager();
		return instance;
	}

	@Override
	public Vector getDeviceIds() throws DeviceIDInaccessibleException
	{
		if (delegate != null)
			return delegate.getDeviceIds();
		return null;
	}

	// Chains four CMACs, each over the previous result followed by a slice of the input
	public byte[] scramble(byte[] value) throws InvalidParameterException
	{
		// 715827882 is Integer.MAX_VALUE / 3 rounded down, so value.length*3 below stays within
		// int range.
		if (value.length > 715827882)
			throw new InvalidParameterException();

		byte[] result = null;
		// Empty input returns null rather than a CMAC.
		if (value.length > 0)
		{
			CmacGenerator generator = new CmacGenerator();
			byte[] cmac1Result = generator.computeCmac(value);

			// For length 8: half is 4, so h1 is cmac1 followed by value[0..4).
			int half = value.length/2;
			byte[] h1Value = new byte[cmac1Result.length + half];
			System.arraycopy(cmac1Result, 0, h1Value, 0, cmac1Result.length);
			System.arraycopy(value, 0, h1Value, cmac1Result.length, half);
			byte[] cmac2Result = generator.computeCmac(h1Value);

			byte[] h2Value = new byte[cmac2Result.length + (value.length-half)];
			System.arraycopy(cmac2Result, 0, h2Value, 0, cmac2Result.length);
			// Copies value.length-half bytes starting at index value.length-half-1. For length 8
			// that is four bytes from index 3; for length 1, half is 0 and one byte is copied from
			// index 0.
			System.arraycopy(value, value.length-half-1, h2Value, cmac2Result.length, value.length-half);
			byte[] cmac3Result = generator.computeCmac(h2Value);

			// For length 8: quarter is 2 and threequarters is 6, so h3 is cmac3 followed by
			// value[2..6). For length 1 both are 0, so h3 is cmac3 alone.
			int quarter = (value.length/2)/2;
			int threequarters = (value.length*3)/4;
			byte[] h3Value = new byte[cmac3Result.length + (threequarters - quarter)];
			System.arraycopy(cmac3Result, 0, h3Value, 0, cmac3Result.length);
			System.arraycopy(value, quarter, h3Value, cmac3Result.length, threequarters - quarter);
			result = generator.computeCmac(h3Value);
		}
		return result;
	}

	public void setDelegate(CryptoDelegate delegate) throws InvalidParameterException, CryptoInitializationException
	{
		// The self check comes first, then the already-set check, then the null check. A null
		// passed after a delegate is set therefore gets CryptoInitializationException, and passing
		// the manager itself is refused because forwarding to itself would recurse without end.
		if (delegate == this)
			throw new CryptoInitializationException();
		if (this.delegate != null)
			throw new CryptoInitializationException();
		if (delegate == null)
			throw new InvalidParameterException();
		this.delegate = delegate;
	}

	private CryptoManager()
	{
	}

	public boolean hasDelegate()
	{
		return delegate != null;
	}

	@Override
	public byte[] decrypt(byte[] cipher, byte[] iv) throws DecryptFailException, InvalidParameterException
	{
		byte[] result=null;
		if (delegate != null)
		{
			// The lock is the delegate object itself, so other code synchronizing on the same
			// delegate is serialized with these calls.
			synchronized (delegate)
			{
				result=delegate.decrypt(cipher, iv);
			}
		}
		return result;
	}

	@Override
	public void reset(byte[] seed) throws InvalidParameterException, EncryptFailException
	{
		if (delegate != null)
		{
			synchronized (delegate)
			{
				delegate.reset(seed);
			}
		}
	}

	@Override
	public byte[] encrypt(byte[] plain, byte[] iv) throws EncryptFailException, InvalidParameterException
	{
		byte[] result=null;
		if (delegate != null)
		{
			synchronized (delegate)
			{
				result=delegate.encrypt(plain, iv);
			}
		}
		return result;
	}
}
