/*
 * Checks a token file's integrity and recovers its seed. verifyMacs derives a key from the
 * password and file fields, derives a MAC key per section from it, and recomputes MACs over the
 * TKNHeader and TKN lines with a ChainedCipher to compare with the stored values. verifySignature
 * checks a SHA1withRSA signature over the same sections, unless the file's certificate equals the
 * embedded one. deriveMac reuses the cached derived key to decrypt the seed. After the first
 * successful derivation, later calls use the cached key whatever password they pass, and any
 * mismatch or crypto error surfaces as DecryptFailException.
 */
package com.rsa.securidlib.sdtid;

import org.apache.commons.codec.binary.Base64;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.util.SecureBytes;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Vector;

public class TokenVerifier {
	private static final byte headerKey[] = { 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00 };
	/**
	 * batchKey, encryptKey and macKey are each passed as the second argument of createCipher in
	 * deriveKeyMaterial. batchKey and macKey are also passed as the second argument of
	 * ChainedCipher.init in verifyMac.
	 */
	private static final byte batchKey[] = { 0x00, 0x00, 0x00, 0x00, 0x00,
			       					   0x00, 0x00, 0x00, 0x00, 0x00,
			       					   0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte encryptKey[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static final byte macKey[] = { 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};    
	/**
	 * Null until getDerivedKey first succeeds; after that it is returned as is.
	 */
	private byte derivedKey [] = null;
	/**
	 * Base64 text compared with the file's batch certificate in isCertificate. On an exact match,
	 * verifySignature skips the signature check.
	 */
	private String certificate = "MIICeTCCAWGgAwIBAgIQM0NFNTU4NTMzMDlGODEzMDANBgkqhkiG9w0"+
	"BAQQFADBBMT8wPQYDVQQDEzZTZWN1cml0eSBEeW5hbWljcyBUZW"+
	"Nobm9sb2dpZXMsIEluYy4gUHJpbWFyeSBDQSBSb290IDEwHhcNM"+
	"DIwNTE3MTkyMTU1WhcNMjIwNTEyMTkyMTU1WjA0MTIwMAYDVQQD"+
	"EylTZWN1cml0eSBEeW5hbWljcyBUZWNobm9sb2dpZXMgQUNFL1N"+
	"lcnZlcjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA1np1DI"+
	"f3HOHAK2ahcRzZCJsqIC1QMEqtsdanKSEn5CGtLCdLv9LbLUYo"+
	"6cQxKSJtwvigpeDgBAb/UYcUNXy/7dY7rA5WpYlsaA9h5C9qzP"+
	"MBHxVGSIe5k61uUbAwdFhCMfLh776wR//VZ7cuypo5d3cCbvgH"+
	"Gwqw4ZuECbKvONMCAwEAATANBgkqhkiG9w0BAQQFAAOCAQEAq8"+
	"MMJs1SczwpfcZqn9loM+2RhFmN1IZiXyevz1VvGD9GUrlLalm/"+
	"Et989zR/dVhciGXmAAxYnV/MoZmshjXozmJgjRmfqqHLS46UJ9"+
	"nLZ2BuEVcrHnn6f9meIjeMWm+Dvh+8Vi9KJOLozYbDoaUMm+5F"+
	"7ywKsUuBPRSJ1ykGJG6dOCBZlJGmM3kbZ54lRAK2TYcu2JM21i"+
	"7BKdeE9xItyabJzEk3QCsX0erY7h3V//okIfKWLh8LieoWbV4+"+
	"VtrQEoiUwyqdYswwgMOyRiKuGTkk3DhHdoqhG8SqHSxkPto42h"+
	"EnpOx9j2rqcsOWosvNyfm9nwkqJfhuJClLwOzw5Q==";
	private TokenRecord tokenFile;
	private CipherFactory platform;
	
	/**
	 * originValue becomes the ChainedCipher key and destinationMac its second init argument. The
	 * stored TokenMAC is then compared with a MAC over the TKN section.
	 */
	private void verifyTokenMac(byte[] originValue, byte [] destinationMac)
		throws DecryptFailException, EncryptFailException, InvalidParameterException {
		if( (originValue == null) || (destinationMac == null) || (originValue.length == 0) ||
			(destinationMac.length == 0) )
			throw new InvalidParameterException();
		
		verifyMac(originValue, destinationMac,"TKN","TokenMAC");
	}

	public void verifySignature() throws DecryptFailException, EncryptFailException,
	InvalidParameterException {
		
		String batch = tokenFile.getBatchCertificate();
		
		// A file with no batch certificate fails at once rather than being treated as unsigned.
		if (batch == null) {
			throw new DecryptFailException();
		}
		
		boolean isEmbeddedCertificate = isCertificate(batch);
		
		try {
			// Only a certificate that differs from the embedded one is parsed, and the signature
			// is checked with that certificate's public key.
			if (!isEmbeddedCertificate) {
				byte[] allCertificates = Base64.decodeBase64(batch);

	    	ByteArrayInputStream bstr = new ByteArrayInputStream(
                allCertificates);

	    	CertificateFactory fac = CertificateFactory.getInstance("X.509");
	    	Certificate authCert = fac.generateCertificate(bstr);
			
    		java.security.Signature sig = java.security.Signature
        		.getInstance("SHA1withRSA");
    		sig.initVerify(authCert);
			
    		String fieldNames[] = { "TKNHeader", "TKN" };
    		// true requests only the first occurrence of each section. Fields feed the signature
    		// in the order the Vector returns them.
    		Vector v = tokenFile.getValues("", fieldNames,true);
    
    		for (int i = 0; i < v.size(); i++) {
        		SdtidField nv = (SdtidField) v.get(i);
        		updateSignature(nv.getKey(), nv.getValue(), nv.getData(),sig);
    		}
    
    		batch = tokenFile.getBatchSignature();
    		if (batch == null)
    		    throw new DecryptFailException();
    
    		allCertificates = Base64.decodeBase64(batch);
    		// The signature comes from its own base64 field. A missing field and a failed verify
    		// both raise DecryptFailException.
    		if (!sig.verify(allCertificates, 0, allCertificates.length))
        		throw new DecryptFailException();
	    
	    	}

		} catch(SignatureException e) {
		    throw new DecryptFailException();    
		} catch(CertificateException e) {
		    throw new DecryptFailException();
		} catch(InvalidKeyException e) {
		    throw new DecryptFailException();    
		} catch(NoSuchAlgorithmException e) {
		    throw new DecryptFailException();    
		}
	}

	private byte [] getDerivedKey(SecureBytes secret)
		throws DecryptFailException {
		// getName fills deriveKey's first parameter and getSecret its fourth, which is the base64
		// block that gets decrypted.
		if (derivedKey == null) {
			derivedKey = deriveKey(tokenFile.getName(), tokenFile.getOrigin(), tokenFile.getDestination(), tokenFile.getSecret(), secret);
	    }

	    return derivedKey;
	}

	public void verifyMacs(SecureBytes secret)
		throws DecryptFailException, EncryptFailException, InvalidParameterException {
		
		byte headerMac [] = new byte[platform.getBlockSize()];
		byte tokenMac [];
		
		// The header MAC is checked before the token MAC, so a bad password or header stops the
		// check before the TKN section is read.
		byte dk[] = getDerivedKey(secret);
		headerMac = computeBatchMac(dk);
		verifyHeaderMac(headerMac, batchKey);

		tokenMac = computeTokenMac(dk);
		verifyTokenMac(tokenMac, macKey);
	}

	private byte[] computeBatchMac(byte [] dk) throws DecryptFailException {
		String name = tokenFile.getName();

		byte[] mac = new byte[platform.getBlockSize()];
		// The header MAC key is the last output block of deriveKeyMaterial over the label BatchMAC
		// and the file name, keyed by dk.
		deriveKeyMaterial(mac, "BatchMAC", name, dk, batchKey);

		return mac;
	}

	private void feedLine(String section, String name, String value,ChainedCipher cip)
	throws EncryptFailException, InvalidParameterException {
		if( (section == null) || (name == null) || (cip == null) )
			throw new InvalidParameterException();
		
		byte [] buffer;
		// Each field becomes one text line. For example, section "A", name "B" and value "C" give
		// "A.B C\n", and with an empty section the prefix and dot are left out.
		StringBuffer b = new StringBuffer("");
		if( section.length() > 0 ) {
			b.append(section);
			b.append(".");
		}
		b.append(name);
		b.append(" ");
		b.append(value);
		b.append('\n');
		
		try {
			String tokenEncoding = tokenFile.getEncoding();
			
			buffer = b.toString().getBytes(tokenEncoding);
			
			if(tokenEncoding.equals("ISO-8859-1")) {
				byte [] b1 = new byte[buffer.length];
				
				for(int i = 0 ; i < buffer.length ; i++) {
					int x = buffer[i];
					if(x < 0)
						x += 256;
					
					b1[i] = (byte) x;
				}

				cip.update(b1, buffer.length);
			}
			else {
				cip.update(buffer, buffer.length);
			}
		} catch(UnsupportedEncodingException e1) {
			throw new EncryptFailException();
		}
	}

	private void updateSignature(String section, String name, String value,Signature sig)
	throws EncryptFailException, InvalidParameterException {
		// Builds the same line format as feedLine but feeds a Signature and also rejects a null
		// value. SignatureException and unknown encodings become EncryptFailException.
		if( (section == null) || (name == null) || (value == null) || (sig == null) )
			throw new InvalidParameterException();
		
		byte [] buffer;
		StringBuffer b = new StringBuffer("");
		if (section.length() > 0) {
			b.append(section);
			b.append(".");
		}
		b.append(name);
		b.append(" ");
		b.append(value);
		b.append('\n');
		try {
			String tokenEncoding = tokenFile.getEncoding();
			buffer = b.toString().getBytes(tokenEncoding);
			
			if(tokenEncoding.equals("ISO-8859-1")) {
				byte [] b1 = new byte[buffer.length];
				
				for(int i = 0 ; i < buffer.length ; i++) {
					int x = buffer[i];
					if(x < 0)
						x += 256;
					
					b1[i] = (byte) x;
				}

				sig.update(b1, 0, buffer.length);
			}
			else {
				sig.update(buffer, 0, buffer.length);
			}
		} catch(UnsupportedEncodingException e2) {
			throw new EncryptFailException();    
		} catch(SignatureException e1) {
			throw new EncryptFailException();    
		}
	}

	private void deriveKeyMaterial(byte[] outBuffer, String outLabel,
								   String inLabel, byte[] inKey, byte[] inBuffer) throws DecryptFailException {
		int blockLen = platform.getBlockSize();
		// The input is four blocks: outLabel goes in the first two and inLabel in the last two,
		// each cut to two blocks and padded with zeros. With 16-byte blocks, "BatchMAC" fills
		// bytes 0-7, and the name starts at byte 32.
		int iLen = blockLen * 4;
	    byte iBuffer [] = new byte[iLen];
	    int i;
	    
	    for(i = 0 ; i < iLen ; i++) {
	    	iBuffer[i] = 0;
	    }
	    
	    int len = outLabel.length();
	    if(len > blockLen * 2) {
	    	len = blockLen * 2;
	    }

	    System.arraycopy(outLabel.getBytes(), 0, iBuffer, 0, len);

	    len = inLabel.length();
	    if(len > blockLen * 2) {
	        len = blockLen * 2;
	    }
	    
	    System.arraycopy(inLabel.getBytes(), 0, iBuffer, blockLen * 2, len);
	    
	    try {
	    	BlockCipher fac = platform.createCipher(inKey, inBuffer);
	    	byte [] encKey = fac.encrypt(iBuffer);
	    	// Only the last output block, at offset 3 * blockLen, is copied, so outBuffer needs at
	    	// least blockLen bytes.
	    	System.arraycopy(encKey, blockLen * 3, outBuffer, 0, blockLen);
	    } catch(Exception e2) {
	    	throw new DecryptFailException();
	    }
	}

	private void verifyHeaderMac(byte[] inputBuffer, byte[] inputBuffer2)
		throws DecryptFailException, EncryptFailException, InvalidParameterException {
		
		if( (inputBuffer == null) || (inputBuffer2 == null) || (inputBuffer.length == 0) ||
			(inputBuffer2.length == 0) )
			throw new InvalidParameterException();
		
		verifyMac(inputBuffer, inputBuffer2,"TKNHeader","HeaderMAC");
	}

	private void verifyMac(byte []dk, byte[] mac, String section,String type)
	throws EncryptFailException, DecryptFailException, InvalidParameterException {
		
		if( (dk == null) || (mac == null) || (section == null) || (type == null) ||
			(dk.length == 0) || (mac.length == 0) )
			throw new InvalidParameterException();

		// Only these two types are allowed, because the type decides which stored MAC is read
		// below.
		if( (!type.equals("HeaderMAC")) && (!type.equals("TokenMAC")) )
			throw new InvalidParameterException();
		
		String fileMac;
		int i;
		byte computedMac[];
		int blockLen = platform.getBlockSize();
		byte[] buffer = new byte[blockLen];
		
		ChainedCipher encryptor = new ChainedCipher(platform);
		encryptor.init(dk, mac);
		// The outer section is empty, so the lines are every occurrence of the named section's
		// fields, e.g. TKNHeader for the header MAC.
		computedMac = computeMac("",section,encryptor);
		
		if(type.equals("HeaderMAC"))
			fileMac = tokenFile.getHeaderMac();
		else
			fileMac = tokenFile.getTokenMac();			
		
		try {
			buffer = fileMac.getBytes(tokenFile.getEncoding());
		} catch(UnsupportedEncodingException e) {
			throw new DecryptFailException();
		}
		
		// The stored MAC is base64 text, and only its first blockLen decoded bytes are compared
		// with the computed MAC.
		buffer = Base64.decodeBase64(buffer);
	    
	    for(i = 0 ; i < blockLen ; i++) {
	    	if(buffer[i] != computedMac[i])
	        	throw new DecryptFailException();
	    }

		return;
	}

	private boolean isCertificate(String buffer) {
		if(buffer == null) {
			return false;
		}
	    
		// Requires exact string equality; any difference in whitespace or line breaks counts as
		// another certificate.
		if(buffer.compareTo(certificate) == 0) {
	    	return true;
		}
	    
		return false;
	}

	public byte[] deriveMac(String macKeyHex, String serialNumber, SecureBytes password)
	throws DecryptFailException {
		// Reuses the cached derived key when there is one. The seed is then decrypted with a key
		// derived under the label TokenEncrypt and the serial number. macKeyHex is passed as
		// decryptKeyBlock's serialNumber argument, and serialNumber as its message argument.
		byte dk [] = getDerivedKey(password);
	    
	    /* Decrypt the seed with the token encryption key */
	    byte computedSecret[] = decryptKeyBlock(macKeyHex, serialNumber, computeEncryptKey(dk));
	    
	    return computedSecret;
	}

	public byte[] computeMac(String section, String name,ChainedCipher cip)
	throws InvalidParameterException, EncryptFailException {
		if(name == null )
			throw new InvalidParameterException();

		String sections [] = { name };
		
		// false requests every occurrence of the section, unlike the signature check, which uses
		// the first occurrence only.
		Vector fieldList = tokenFile.getValues(section,sections,false);
	    
	    for(int i = 0 ; i < fieldList.size() ; i++) {
	    	SdtidField nvp = (SdtidField) fieldList.get(i);
	            feedLine(nvp.getKey(), nvp.getValue(), nvp.getData(), cip);
	    }
	    
	    byte[] finalMac = new byte[platform.getBlockSize()];
	    // The array doFinal returns replaces the preallocated one and is the MAC returned.
	    finalMac = cip.doFinal();

	    return finalMac;
	}

	private byte[] deriveKey(String serialNumber, String origin, String destination,
							 String signedF, SecureBytes secret)
		throws DecryptFailException {

		int seedSize = 8;
	    
	    int blockLen = platform.getBlockSize();
	    int iSize = platform.getBlockSize();
	    
	    byte sEsSeDk[];
	    // The buffer is five blocks long. Bytes 0-31 hold the password or the origin, bytes 32-63
	    // the destination, and bytes 78-79 a counter, while the rest stay zero. Indexes 78 and 79
	    // need blocks of at least 16 bytes.
	    byte F1F2Seed[] = new byte[iSize * 5];
	    
	    byte serialNumberBlock[] = new byte[blockLen];
	    
	    byte ek[] = new byte[blockLen];
	    int i;
	    
	    try {
	    	/* Compute Ek, the encryption key */
	    	System.arraycopy(serialNumber.getBytes(), 0, serialNumberBlock, 0, serialNumber.length());
	    
	    	byte serialNumberBlock2[] = new byte[blockLen];
	    	System.arraycopy(serialNumberBlock, 0, serialNumberBlock2, 0, blockLen);
	    	byte iv[] = new byte[iSize];

	    	// Keyed by the first argument's bytes, zero-padded to one block, with a zero IV. A
	    	// value longer than one block makes the arraycopy above throw, which is reported as
	    	// DecryptFailException.
	    	ChainedCipher serialNumberEnc = new ChainedCipher(platform);
	    	serialNumberEnc.init(serialNumberBlock2, iv);
	    
	    	byte intermediateValueBlock[] = new byte[blockLen];
	    	int g = 0;
	    	int h = 0;
	    
	    	byte secretDecrypted[] = secret.getBytes();
	    	// A non-empty password supplies up to 32 bytes, and its copy is wiped right away.
	    	// Otherwise the origin field takes its place.
	    	if( (secretDecrypted != null) && (secretDecrypted.length != 0) )
	    	{
	    		int len = secretDecrypted.length;
	    		if(len > 32)
	    			len = 32;

	    		
	    		System.arraycopy(secretDecrypted, 0, F1F2Seed, 0, len);
	    		SecureBytes.wipe(secretDecrypted);
	    	}
	    	else
	    	{
	    		int len = origin.length();
	    		if(len > 32)
	    			len = 32;
	    	    		
	    		System.arraycopy(origin.getBytes(), 0, F1F2Seed, 0, len);
	    	}
	    	
	    	int len = destination.length();
	    	if(len > 32)
	    		len = 32;
	    	
	    	System.arraycopy(destination.getBytes(), 0, F1F2Seed, 32, len);
	    
	    	// Runs 1000 rounds; each one MACs the whole buffer with a new counter and XORs the
	    	// result into intermediateValueBlock. The counter is big-endian in bytes 78-79, so
	    	// round 300 writes h=1 and g=44.
	    	for(i = 0 ; i < 1000 ; i++)
	    	{
	    		F1F2Seed[75+4] = (byte)g;
	    		F1F2Seed[75+3] = (byte)h;
	    
	    		g++;
	    		if(g == 256) {
	    		    g = 0;
	    		    h++;
	    		}

	    		serialNumberEnc.clear();
	    		serialNumberEnc.update(F1F2Seed, F1F2Seed.length);
	    		byte intermediateValueBlock2[] = serialNumberEnc.doFinal();

	    		for(int j = 0 ; j < blockLen ; j++)
	    	    	intermediateValueBlock[j] ^= intermediateValueBlock2[j];
	    	}
	    	

	    	byte iv2[] = new byte[iSize];

	    	byte encMess[] = Base64.decodeBase64(signedF.getBytes());

	    	byte S[] = new byte[8];
	    
	    	S[0] = 'S';
	    	S[1] = 'e';
	    	S[2] = 'c';
	    	S[3] = 'r';
	    	S[4] = 'e';
	    	S[5] = 't';
	    	S[6] = 0;
	    	S[7] = 0;
	    	
	    	for(i = 0 ; i < iSize ; i++)
	    		iv2[i] = 0;
	    	
	    	// The IV is "Secret" plus two zero bytes in its first half, then up to 8 bytes of the
	    	// first argument in its second half. With 16-byte blocks, each half is exactly 8
	    	// bytes.
	    	System.arraycopy(S, 0, iv2, 0, (iSize / 2));
	    	
	    	len = serialNumber.length();
	    	
	    	if(len > seedSize)
	    		len = seedSize;
	    	
	    	System.arraycopy(serialNumber.getBytes(), 0, iv2, iSize / 2, len);
	    	
	    	// The XOR of all rounds is the key that decrypts the file's base64 secret block. The
	    	// result is the key that getDerivedKey caches.
	    	BlockCipher enc2 = platform.createEncryptor(intermediateValueBlock, iv2);
	    	
	    	sEsSeDk = enc2.decrypt(encMess);

	    	return sEsSeDk;
	    } catch(Exception e1) {
	    	throw new DecryptFailException();
	    } finally {
	    	try {
	    		// F1F2Seed may hold password bytes, so it is wiped on both success and failure.
	    		SecureBytes.wipe(F1F2Seed);
	    	} catch(InvalidParameterException e) {
	    		throw new DecryptFailException();
	    	} catch(EncryptFailException e2) {
	    		throw new DecryptFailException();
	    	}
	    }
	}

	private byte[] decryptKeyBlock(String serialNumber, String message,byte[] masterKey)
	throws DecryptFailException {
	    int iSize = platform.getBlockSize();
	    int blockLen = platform.getBlockSize();

	    byte seed[] = new byte[blockLen];
	    
	    try {
	    	// The first character of the string is dropped before base64 decoding.
	    	byte encSeed[] = Base64.decodeBase64(serialNumber.substring(1).getBytes());
	    
	    	byte iv3[] = new byte[blockLen];
	    
	    	byte S3[] = new byte[8];
	    
	    	S3[0] = 'S';
	    	S3[1] = 'e';
	    	S3[2] = 'e';
	    	S3[3] = 'd';
	    	S3[4] = 0;
	    	S3[5] = 0;
	    	S3[6] = 0;
	    	S3[7] = 0;
	    	
	    	for(int i = 0 ; i < iSize ; i++)
	    		iv3[i] = 0;

	    	// The IV's first half comes from message's bytes, so message needs at least blockLen /
	    	// 2 bytes. Its second half is "Seed" padded with zeros; with 16-byte blocks, each half
	    	// is 8 bytes.
	    	System.arraycopy(message.getBytes(), 0, iv3, 0, blockLen / 2);
	    	
	    	System.arraycopy(S3, 0, iv3, blockLen / 2, blockLen / 2);

	    	BlockCipher encryptor = platform.createEncryptor(masterKey, iv3);
	    	
	    	byte encSeed2[] = new byte[blockLen];
	    
	    	seed = encryptor.decrypt(encSeed);
	    } catch(Exception e2) {
	    	throw new DecryptFailException();
	    }
	    
	    return seed;
	}

	private byte[] computeEncryptKey(byte[] derKey) throws DecryptFailException {
		String serialNumber = tokenFile.getSerialNumber();

		// The array is sized by key length, but deriveKeyMaterial writes only its first blockLen
		// bytes. The key length must therefore be at least the block size, or the copy fails.
		byte [] eK = new byte[platform.getKeyLength()];
		deriveKeyMaterial(eK, "TokenEncrypt", serialNumber, derKey, encryptKey);
		
		return eK;
	}

	/**
	 * Both collaborators are required, since every method reads the record or asks the factory for
	 * block sizes and ciphers.
	 */
	public TokenVerifier(TokenRecord tokenFile, CipherFactory platform)
		throws InvalidParameterException {
		if( (tokenFile == null) || (platform == null) )
			throw new InvalidParameterException();
		
		this.tokenFile = tokenFile;
		this.platform = platform;
	}
	
	private byte[] computeTokenMac(byte[] inputKey)
		throws DecryptFailException {

		String serialNumber = tokenFile.getSerialNumber();

		// Follows computeEncryptKey, but with the label TokenMAC and macKey. The result keys the
		// MAC over the TKN section.
		byte[] mac = new byte[platform.getKeyLength()];
		deriveKeyMaterial(mac, "TokenMAC", serialNumber, inputKey, macKey);

		return mac;
	}
}
