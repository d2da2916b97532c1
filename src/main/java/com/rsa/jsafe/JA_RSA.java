package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;

class JA_RSA extends JSAFE_Object implements JA_AlgaeAsymmetricCipher, JA_AlgaeSignature, JA_AlternateArithmetic
{

	// Parameters.
	protected int blockSize = -1;
	/**
	 * Only the fields the last init needed are set: a public-key init fills modulus and
	 * publicExpo, and a plain private-key init fills modulus and privateExpo.
	 */
	protected JCMPInteger modulus, publicExpo, privateExpo;
	/**
	 * Set only by the CRT private-key path, which also fills modulus, publicExpo and privateExpo.
	 */
	protected JCMPInteger primeP, primeQ, expoP, expoQ, crtCoeff;
	/**
	 * When true, decryptBlock uses modExpCRT with all eight key values instead of a single modExp
	 * with privateExpo.
	 */
	protected boolean crtAvailable = false;
	protected SecureRandom random;
	/**
	 * Class used to make every JCMPInteger here. It is set by setArithmetic or, if still null, by
	 * initializeArithmetic on the first init.
	 */
	protected Class arithmeticClass;
	/**
	 * randomAlgorithm and randomSerialize hold a random's state only while the object is being
	 * written or read; both are cleared again right after.
	 */
	protected String randomAlgorithm;
	protected byte[] randomSerialize;

	JA_RSA()
	{
	}

	@Override
	public byte[] getDERAlgorithmID(JA_AsymmetricPaddingScheme padding) throws JSAFE_UnimplementedException
	{
		return (JA_RSABER.getDERAlgorithmID(this, padding));
	}

	@Override
	public int getMaxInputLen(JA_AsymmetricPaddingScheme padding)
	{
		return (padding.getMaxInputLen(blockSize));
	}

	@Override
	public byte[] getDERAlgorithmID(JA_AlgaeDigest d, JA_SignaturePaddingScheme s, String ces, boolean seedAvailable) throws JSAFE_UnimplementedException
	{
		return (JA_RSABER.getDERAlgorithmID(this, d, s, ces, seedAvailable));
	}

	@Override
	public int getMaxInputLen(JA_SignaturePaddingScheme p)
	{
		return (p.getMaxInputLen(blockSize));
	}

	JA_RSA(int[] params) throws JSAFE_InvalidParameterException
	{
		this();
		setInstantiationParameters(params);
	}

	/*
	 * The SecureRandom class cannot be serialized directly. A JSAFE_SecureRandom object for the Java device is
	 * serialized by hand instead.
	 * 
	 * prepareSerialization() returns the currently-set random object if it could be serialized, and
	 * restoreAfterSerialization() puts it back after the object has been written.
	 * 
	 * When deserializing, restoreAfterDeserialization() rebuilds the random object from its serialized state.
	 */
	private JSAFE_SecureRandom prepareSerialization()
	{
		deobfuscate();

		// Get random for the object
		SecureRandom r = random;

		// A null random, one that is not a JSAFE_SecureRandom, or one from another device is left
		// in the random field. The method returns null, so restoreAfterSerialization leaves that
		// field alone.
		if (r == null)
			return null;
		if (!(r instanceof JSAFE_SecureRandom))
			return null;

		// Check device
		JSAFE_SecureRandom sr = (JSAFE_SecureRandom) r;
		if (sr.getDevice().compareTo("Java") != 0)
			return null;

		// Serialize the random
		randomAlgorithm = sr.getAlgorithm();
		randomSerialize = sr.serializeRandom();
		sr = (JSAFE_SecureRandom) r;

		// Remove the random
		random = null;

		return sr;
	}

	private void readObject(ObjectInputStream inputStream) throws IOException
	{
		try
		{
			// Let the default read handler do whatever it does.
			inputStream.defaultReadObject();
		} catch (Exception e)
		{
			// Any read failure, including a missing class, is reported as a bare IOException, and
			// restoreAfterDeserialization is then skipped.
			throw new IOException();
		}
		restoreAfterDeserialization();
	}

	private void restoreAfterDeserialization()
	{
		obfuscate();

		// Regenerate random
		if (randomSerialize == null)
			return;
		random = JSAFE_SecureRandom.deserializeRandom(randomAlgorithm, randomSerialize);

		// Extra security: Clear the copy of the random
		for (int j = 0; j < randomSerialize.length; j++)
			randomSerialize[j] = 0;
		randomSerialize = null;
		randomAlgorithm = null;
	}

	private void restoreAfterSerialization(JSAFE_SecureRandom r)
	{
		obfuscate();

		if (randomSerialize == null)
			return;
		// Extra security: Clear the copy of the random
		for (int j = 0; j < randomSerialize.length; j++)
			randomSerialize[j] = 0;
		randomSerialize = null;
		randomAlgorithm = null;

		// Restore the random
		random = r;
	}

	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		JSAFE_SecureRandom r = prepareSerialization();
		outputStream.defaultWriteObject();
		restoreAfterSerialization(r);
	}

	@Override
	public boolean canWrapKey(boolean rand)
	{
		return false;
	}

	protected void clearKeys()
	{
		if (publicExpo != null)
			publicExpo.clearSensitiveData();
		if (privateExpo != null)
			privateExpo.clearSensitiveData();
		if (modulus != null)
			modulus.clearSensitiveData();
		if (primeP != null)
			primeP.clearSensitiveData();
		if (primeQ != null)
			primeQ.clearSensitiveData();
		if (expoP != null)
			expoP.clearSensitiveData();
		if (expoQ != null)
			expoQ.clearSensitiveData();
		if (crtCoeff != null)
			crtCoeff.clearSensitiveData();

		// References are dropped only after each integer's own clearSensitiveData() has run.
		crtCoeff = expoQ = expoP = primeQ = primeP = modulus = privateExpo = publicExpo = null;
		crtAvailable = false;
	}

	@Override
	public void clearSensitiveData()
	{
		clearKeys();
		blockSize = -1;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The random is shared with the copy, not duplicated, while each key integer is cloned so
		// clearing one object does not affect the other.
		JA_RSA newRSA = new JA_RSA();
		newRSA.arithmeticClass = arithmeticClass;
		newRSA.random = random;
		newRSA.blockSize = blockSize;
		newRSA.crtAvailable = crtAvailable;
		if (publicExpo != null)
			newRSA.publicExpo = (JCMPInteger) publicExpo.clone();
		if (privateExpo != null)
			newRSA.privateExpo = (JCMPInteger) privateExpo.clone();
		if (modulus != null)
			newRSA.modulus = (JCMPInteger) modulus.clone();

		if (primeP != null)
			newRSA.primeP = (JCMPInteger) primeP.clone();
		if (primeQ != null)
			newRSA.primeQ = (JCMPInteger) primeQ.clone();
		if (expoP != null)
			newRSA.expoP = (JCMPInteger) expoP.clone();
		if (expoQ != null)
			newRSA.expoQ = (JCMPInteger) expoQ.clone();
		if (crtCoeff != null)
			newRSA.crtCoeff = (JCMPInteger) crtCoeff.clone();
		return (newRSA);

	}

	/**
	 * Raises the blockSize bytes at inputOffset to the private exponent mod the modulus and writes
	 * blockSize bytes at outputOffset. It returns blockSize on success and 0 on any failure. Needs
	 * a prior decryptInit or signInit, since arithmeticClass and the key fields come from there.
	 */
	@Override
	public int decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset)
	{
		JCMPInteger base = null, result = null;
		byte[] newResult = null;
		try
		{
			base = (JCMPInteger) (arithmeticClass.newInstance());
			result = (JCMPInteger) (arithmeticClass.newInstance());
			base.setValue(input, inputOffset, blockSize);
			if (!crtAvailable)
			{// non-CRT
				base.modExp(privateExpo, modulus, result);
			} else
			{// CRT coefficients were found earlier.
				base.modExpCRT(modulus, publicExpo, privateExpo, primeP, primeQ, expoP, expoQ, crtCoeff, result);
			}
			// Left-aligned to blockSize bytes, so a result with leading zero bytes still fills a
			// whole block.
			newResult = result.toFixedLenOctetString(blockSize);
			if ((newResult == null) || (newResult.length == 0))
			{
				return (0);
			}
			for (int i = 0; i < newResult.length; i++)
			{
				output[i + outputOffset] = newResult[i];
			}
		} catch (InstantiationException ie)
		{
			return (0);
		} catch (IllegalAccessException iae)
		{
			return (0);
		} catch (JSAFE_Exception e)
		{
			return (0);
		} finally
		{
			// The temporary byte copy and both working integers are wiped on every path, including
			// the early returns of 0.
			if (newResult != null)
			{
				JSAFE_Obfuscator.overwrite(newResult);
			}
			if (result != null)
			{
				result.clearSensitiveData();
			}
			if (base != null)
			{
				base.clearSensitiveData();
			}
		}
		return (blockSize);
	}

	/**
	 * Loads the key in the "RSAPrivateKeyCRT" format, whose eight arrays are read in this order:
	 * modulus, public exponent, private exponent, p, q, the two CRT exponents, and the CRT
	 * coefficient.
	 */
	protected void decryptCRTInit(JSAFE_PrivateKey skey) throws JSAFE_InvalidKeyException
	{
		byte[][] kd = null;
		try
		{
			initializeArithmetic();
			modulus = (JCMPInteger) (arithmeticClass.newInstance());
			publicExpo = (JCMPInteger) (arithmeticClass.newInstance());
			privateExpo = (JCMPInteger) (arithmeticClass.newInstance());
			primeP = (JCMPInteger) (arithmeticClass.newInstance());
			primeQ = (JCMPInteger) (arithmeticClass.newInstance());
			expoP = (JCMPInteger) (arithmeticClass.newInstance());
			expoQ = (JCMPInteger) (arithmeticClass.newInstance());
			crtCoeff = (JCMPInteger) (arithmeticClass.newInstance());

			kd = skey.getKeyData("RSAPrivateKeyCRT");
			modulus.setValue(kd[0], 0, kd[0].length);
			publicExpo.setValue(kd[1], 0, kd[1].length);
			privateExpo.setValue(kd[2], 0, kd[2].length);
			primeP.setValue(kd[3], 0, kd[3].length);
			primeQ.setValue(kd[4], 0, kd[4].length);
			expoP.setValue(kd[5], 0, kd[5].length);
			expoQ.setValue(kd[6], 0, kd[6].length);
			crtCoeff.setValue(kd[7], 0, kd[7].length);
			blockSize = kd[0].length;

		} catch (InstantiationException ie)
		{
			throw (new JSAFE_InvalidKeyException("Bad arithmetic class."));
		} catch (IllegalAccessException iae)
		{
			throw (new JSAFE_InvalidKeyException("Bad arithmetic class."));
		} catch (JSAFE_Exception e)
		{
			throw (new JSAFE_InvalidKeyException("Bad RSA key data."));
		} finally
		{
			// Zeroes the caller's arrays from index 2 onward, which are the private parts. The
			// modulus and public exponent at indexes 0 and 1 are left as they are.
			if ((kd != null) && (kd.length >= 3))
			{
				for (int k = 2; k < kd.length; k++)
				{
					for (int i = 0; i < kd[k].length; i++)
					{
						kd[k][i] = (byte) (0);
					}
				}
			}
		}
	}

	@Override
	public void decryptInit(JSAFE_PrivateKey skey, SecureRandom r) throws JSAFE_InvalidKeyException
	{
		clearKeys();
		if (r != null)
		{
			random = r;
		}

		// Clears keys and stores a non-null random before the type check, so a wrong key type
		// still leaves the object without a key.
		if (!(skey instanceof JA_RSAPrivateKey))
		{
			throw (new JSAFE_InvalidKeyException("Incorrect key type."));
		}

		JA_RSAPrivateKey pk = (JA_RSAPrivateKey) skey;
		String[] formats = pk.getSupportedGetFormats();
		// The CRT path is chosen whenever the key lists "RSAPrivateKeyCRT" among its get formats.
		// Otherwise the two-array "RSAPrivateKey" format is used.
		for (int i = 0; i < formats.length; i++)
		{
			if (formats[i].equals("RSAPrivateKeyCRT"))
			{
				crtAvailable = true;
				break;
			}
		}
		if (crtAvailable)
		{
			decryptCRTInit(skey);
			return;
		}

		byte[][] kd = null;
		try
		{
			initializeArithmetic();

			modulus = (JCMPInteger) (arithmeticClass.newInstance());
			privateExpo = (JCMPInteger) (arithmeticClass.newInstance());

			kd = pk.getKeyData("RSAPrivateKey");
			modulus.setValue(kd[0], 0, kd[0].length);
			privateExpo.setValue(kd[1], 0, kd[1].length);
			// For example, a 256-byte modulus array gives blockSize 256, so each block passed in
			// or out is 256 bytes.
			blockSize = kd[0].length;

		} catch (InstantiationException ie)
		{
			throw (new JSAFE_InvalidKeyException("Bad arithmetic class."));
		} catch (IllegalAccessException iae)
		{
			throw (new JSAFE_InvalidKeyException("Bad arithmetic class."));
		} catch (JSAFE_Exception e)
		{
			throw (new JSAFE_InvalidKeyException("Bad RSA key data."));
		} finally
		{
			// Only the private exponent array is zeroed. kd[0] holds the modulus.
			if ((kd != null) && (kd.length >= 2))
			{
				for (int i = 0; i < kd[1].length; i++)
				{
					kd[1][i] = (byte) (0);
				}
			}
		}
	}

	@Override
	public void deobfuscate()
	{
		if (privateExpo != null)
		{
			privateExpo.deobfuscate();
		}
		if (primeP != null)
		{
			primeP.deobfuscate();
		}
		if (primeQ != null)
		{
			primeQ.deobfuscate();
		}
		if (expoP != null)
		{
			expoP.deobfuscate();
		}
		if (expoQ != null)
		{
			expoQ.deobfuscate();
		}
		if (crtCoeff != null)
		{
			crtCoeff.deobfuscate();
		}
	}

	/**
	 * Mirrors decryptBlock, but always uses a single modExp with publicExpo. It returns blockSize
	 * or 0 in the same way and needs a prior encryptInit or verifyInit.
	 */
	@Override
	public int encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset)
	{
		JCMPInteger base = null, result = null;
		byte[] newResult = null;
		try
		{
			base = (JCMPInteger) (arithmeticClass.newInstance());
			result = (JCMPInteger) (arithmeticClass.newInstance());
			base.setValue(input, inputOffset, blockSize);
			base.modExp(publicExpo, modulus, result);
			newResult = result.toFixedLenOctetString(blockSize);
			if ((newResult == null) || (newResult.length == 0))
			{
				return (0);
			}
			for (int i = 0; i < newResult.length; i++)
			{
				output[i + outputOffset] = newResult[i];
			}
		} catch (InstantiationException ie)
		{
			return (0);
		} catch (IllegalAccessException iae)
		{
			return (0);
		} catch (JSAFE_Exception e)
		{
			return (0);
		} finally
		{
			if (newResult != null)
			{
				JSAFE_Obfuscator.overwrite(newResult);
			}
			if (base != null)
			{
				base.clearSensitiveData();
			}
			if (result != null)
			{
				result.clearSensitiveData();
			}
		}
		return (blockSize);
	}

	@Override
	public void encryptInit(JSAFE_PublicKey pkey, SecureRandom r) throws JSAFE_InvalidKeyException
	{
		clearKeys();
		if (r != null)
		{
			random = r;
		}
		if (!(pkey instanceof JA_RSAPublicKey))
		{
			throw (new JSAFE_InvalidKeyException("Invalid key type."));
		}
		JA_RSAPublicKey pk = (JA_RSAPublicKey) pkey;
		try
		{
			// No copy of the public key arrays is wiped afterwards, unlike the private-key paths.
			initializeArithmetic();

			modulus = (JCMPInteger) (arithmeticClass.newInstance());
			publicExpo = (JCMPInteger) (arithmeticClass.newInstance());
			byte[][] kd = pk.getKeyData("RSAPublicKey");
			modulus.setValue(kd[0], 0, kd[0].length);
			publicExpo.setValue(kd[1], 0, kd[1].length);
			blockSize = kd[0].length;

		} catch (InstantiationException ie)
		{
			throw (new JSAFE_InvalidKeyException("Bad arithmetic class."));
		} catch (IllegalAccessException iae)
		{
			throw (new JSAFE_InvalidKeyException("Bad arithmetic class."));
		} catch (JSAFE_Exception e)
		{
			throw (new JSAFE_InvalidKeyException("Incorrect key type or format."));
		}
	}

	@Override
	protected void finalize()
	{
		// Lets an object that was never cleared explicitly still wipe its key integers when it is
		// collected.
		clearSensitiveData();
	}

	@Override
	public String getAlgorithm()
	{
		return ("RSA");
	}

	@Override
	public int getDecryptInputBlockSize()
	{
		return (blockSize);
	}

	@Override
	public int getDecryptOutputBlockSize()
	{
		return (blockSize);
	}

	@Override
	public String getDefaultCipherPaddingName()
	{
		return ("PKCS1Block02Pad");
	}

	@Override
	public String getDefaultSignaturePaddingName()
	{
		return ("PKCS1Block01Pad");
	}

	@Override
	public int getEncryptInputBlockSize()
	{
		return (blockSize);
	}

	@Override
	public int getEncryptOutputBlockSize()
	{
		return (blockSize);
	}

	@Override
	public int getInputBlockSize()
	{
		return (blockSize);
	}

	@Override
	public int[] getInstantiationParameters()
	{
		// Takes no instantiation parameters; setInstantiationParameters accepts only null or an
		// empty array.
		return (new int[0]);
	}

	@Override
	public int getSignatureBlockSize()
	{
		return (blockSize);
	}

	protected void initializeArithmetic()
	{
		if (arithmeticClass == null)
		{
			arithmeticClass = JCMPArithmeticClass.getDefaultClass();
		}
	}

	@Override
	public boolean isValidDigestAlgorithm(JA_AlgaeDigest digest)
	{
		return (true);
	}

	/**
	 * Accepts a block only if its blockSize bytes, read as an integer, are less than the modulus.
	 * It needs the modulus from a prior init, and any failure gives false.
	 */
	@Override
	public boolean isValidInputBlock(byte[] input, int offset)
	{
		JCMPInteger cInput = null;
		boolean returnValue = false;
		try
		{
			initializeArithmetic();
			cInput = (JCMPInteger) (arithmeticClass.newInstance());
			cInput.setValue(input, offset, blockSize);
			if (cInput.compareTo(modulus) < 0)
			{
				returnValue = true;
			}
		} catch (InstantiationException ie)
		{
			returnValue = false;
		} catch (IllegalAccessException iae)
		{
			returnValue = false;
		} catch (JSAFE_Exception e)
		{
			returnValue = false;
		} finally
		{
			if (cInput != null)
			{
				cInput.clearSensitiveData();
			}
		}
		return (returnValue);
	}

	@Override
	public boolean isValidPaddingScheme(JA_SignaturePaddingScheme padding)
	{
		return (true);
	}

	@Override
	public boolean needRandom()
	{
		return (false);
	}

	@Override
	public void obfuscate()
	{
		if (privateExpo != null)
		{
			privateExpo.obfuscate();
		}
		if (primeP != null)
		{
			primeP.obfuscate();
		}
		if (primeQ != null)
		{
			primeQ.obfuscate();
		}
		if (expoP != null)
		{
			expoP.obfuscate();
		}
		if (expoQ != null)
		{
			expoQ.obfuscate();
		}
		if (crtCoeff != null)
		{
			crtCoeff.obfuscate();
		}
	}

	@Override
	public void setAlgorithmBER(byte[] ber, int offset)
	{
	}

	@Override
	public void setArithmetic(Class c) throws JSAFE_InvalidArithmeticException
	{
		try
		{
			// Creating one instance, which is then discarded, checks that the class can be
			// instantiated before it is accepted.
			JCMPInteger dummy = (JCMPInteger) c.newInstance();
		} catch (InstantiationException ie)
		{
			throw (new JSAFE_InvalidArithmeticException("Incorrect arithmetic class."));
		} catch (IllegalAccessException iae)
		{
			throw (new JSAFE_InvalidArithmeticException("Incorrect arithmetic class."));
		}
		arithmeticClass = c;
	}

	@Override
	public void setInstantiationParameters(int[] parameters) throws JSAFE_InvalidParameterException
	{
		if ((parameters == null) || (parameters.length == 0))
		{
			return;
		}
		throw (new JSAFE_InvalidParameterException("Incorrect number of parameters: expected none"));
	}

	@Override
	public void setSignatureParameters(JSAFE_Parameters params) throws JSAFE_InvalidParameterException
	{
		if (params != null)
		{
			throw (new JSAFE_InvalidParameterException("RSA signatures expect no system parameters."));
		}
	}

	/**
	 * srcLen and digest are not used: the block at srcOff is taken as already padded to blockSize
	 * bytes and signed with the private key via decryptBlock.
	 */
	@Override
	public int sign(byte[] srcData, int srcOff, int srcLen, JA_AlgaeDigest digest, byte[] dest, int destOff)
	{
		return (decryptBlock(srcData, srcOff, dest, destOff));
	}

	@Override
	public void signInit(JSAFE_PrivateKey key, JA_AlgaeDigest digest, JA_SignaturePaddingScheme pad, SecureRandom r) throws JSAFE_InvalidKeyException
	{
		decryptInit(key, r);
		// The key is already loaded when this check runs. getPadLength returning -1 for the
		// encoded digest size and blockSize is treated as the modulus being too small.
		if (pad.getPadLength(digest.getEncodedDigestSize(), blockSize) == -1)
		{
			throw (new JSAFE_InvalidKeyException("Key too small for RSA signatures."));
		}
	}

	@Override
	public JSAFE_SecretKey unwrapSecretKey(byte[] srcData, int srcOff, int srcLen, boolean duplicate, JA_AsymmetricPaddingScheme p) throws JSAFE_InvalidUseException
	{
		throw (new JSAFE_InvalidUseException("Cannot unwrap key."));
	}

	@Override
	public boolean verify(byte[] srcData, int srcOff, int srcLen, JA_AlgaeDigest digest, JA_SignaturePaddingScheme pad, byte[] signature, int signOff, int signLen)
	{
		// Recovers the padded block by applying the public exponent to the signature. signLen is
		// not read; blockSize bytes are taken from signOff.
		byte[] block = new byte[blockSize];
		encryptBlock(signature, signOff, block, 0);
		int retLen;
		try
		{
			retLen = pad.performUnpadding(block, 0, blockSize, digest);
		} catch (JSAFE_PaddingException e)
		{
			return (false);
		}
		// Unpadding must yield exactly srcLen bytes, and those bytes are then compared from the
		// start of block with srcData, so the recovered data is expected at offset 0.
		if (retLen != srcLen)
		{
			return (false);
		}
		for (int i = 0; i < srcLen; i++)
		{
			if (block[i] != srcData[srcOff + i])
			{
				return (false);
			}
		}
		return (true);
	}

	@Override
	public void verifyInit(JSAFE_PublicKey key, JA_AlgaeDigest digest, JA_SignaturePaddingScheme pad, SecureRandom r) throws JSAFE_InvalidKeyException
	{
		encryptInit(key, r);
		// Same size check as signInit, applied after the public key sets blockSize.
		if (pad.getPadLength(digest.getEncodedDigestSize(), blockSize) == -1)
		{
			throw (new JSAFE_InvalidKeyException("Key too small for RSA signatures."));
		}
	}

	@Override
	public byte[] wrapSecretKey(JSAFE_SecretKey skey, boolean duplicate, JA_AsymmetricPaddingScheme p) throws JSAFE_InvalidUseException
	{
		throw (new JSAFE_InvalidUseException("Cannot wrap key."));
	}

}
