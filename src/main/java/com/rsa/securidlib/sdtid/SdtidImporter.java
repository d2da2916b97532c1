/*
 * Imports one token from a token file. importToken parses the buffer through TokenRecord, and
 * TokenVerifier checks the header and token MACs with the password and then the batch signature.
 * It then decrypts the seed and builds a Token, which goes to the TokenImportHandler before it is
 * returned. The four collaborators are set once in the constructor and reused by every call.
 * Encryption failures and XML parse failures are rethrown as TokenImportFailureException and
 * SdtidFileParseException.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.exceptions.SdtidFileParseException;
import com.rsa.securidlib.tokenstorage.Token;
import com.rsa.securidlib.tokenstorage.TokenImportHandler;
import com.rsa.securidlib.util.SecureBytes;
import com.rsa.securidlib.crypto.CryptoDelegate;
import com.rsa.securidlib.crypto.CryptoManager;
import com.rsa.securidlib.xml.XmlTokenCodec;

public class SdtidImporter {
	private XmlTokenCodec source;
	private CipherFactory platform;
	private CryptoDelegate cryptoParams;
	private TokenImportHandler tokenStore;
	
	public SdtidImporter(XmlTokenCodec source,CipherFactory platform,
						 CryptoDelegate cryptoParams,TokenImportHandler tokenStore)
		throws InvalidParameterException {
		
		// source must also implement SdtidSource, because importToken casts it to that type when
		// it builds the TokenRecord.
		if( (source == null) || (platform == null) || (cryptoParams == null) || (tokenStore == null) ||
			!(platform instanceof CipherFactory) || !(source instanceof SdtidSource) )
			throw new InvalidParameterException();
		
		this.source = source;
		this.platform = platform;
		this.cryptoParams = cryptoParams;
		this.tokenStore = tokenStore;
	}

	public Token importToken(byte [] tokenBuffer,SecureBytes password)
		throws InvalidParameterException, TokenImportFailureException,
			   UnsupportedTokenFormatException, WrongFormFactorException,
			   SdtidFileParseException, DeviceIDInaccessibleException,
			   InvalidDeviceBindingException, ExpiredTokenException,DecryptFailException {
		try {
			/* Validate parameters */
			if( (tokenBuffer == null) || (tokenBuffer.length == 0) || (password == null) )
				throw new InvalidParameterException();
			
			/* Create appropriate parser and validator */
			CipherFactory cryptoDevice = (CipherFactory) platform;
			
			TokenRecord parser = new TokenRecord(tokenBuffer, (SdtidSource) source);
			TokenVerifier validator = new TokenVerifier(parser, cryptoDevice);
	
			/* Validate sections of the token file */
			validator.verifyMacs(password);
	
			// MACs are checked before the signature. verifyMacs also derives and caches the
			// password-based key that deriveMac reuses further down.
			validator.verifySignature();

			/* Retrieve properties */
			
			String nickname = parser.getNickname();
			if (nickname == null)
				nickname = "";
			
			String serialNumber = parser.getSerialNumber();
			long deathDate = parser.getDeathDate();
			int numberOfDigits = parser.getDigits();
			int interval = parser.getInterval();
			// The value from getMode is passed to Token as its clock drift argument.
			int clockDrift = parser.getMode();
			
			int devicePinSetting = parser.getPinLength();
			
			int tokenAlgorithm = parser.getAlgorithm();
			int mediaForm = parser.getFormFactor();
			
			String deviceSerialNumber = parser.getDeviceSerialNumber();
			if (deviceSerialNumber == null)
				deviceSerialNumber = "";
			
			/* Decrypt the token seed with the derived key */
			byte tokenKey [] = validator.deriveMac(parser.getSeed(), serialNumber, password);
						
			// If no crypto delegate is assigned yet, set one.
			CryptoManager keyStore = CryptoManager.getInstance();
			// The delegate is installed only when the shared CryptoManager has none. A
			// CryptoInitializationException here is ignored and the import goes on.
			if (keyStore.hasDelegate()==false) {
				try {
			    keyStore.setDelegate(cryptoParams);
				} catch(CryptoInitializationException e) {
				}
			}
	
			SecureBytes tokenSku = new SecureBytes(tokenKey);
			// The raw key array is wiped once SecureBytes holds it, so only tokenSku carries the
			// seed onward.
			SecureBytes.wipe(tokenKey);
			
			// Only algorithm 1 and form factor 1 are accepted. These checks run after the seed is
			// decrypted, so a wrong password fails earlier, at the MAC checks, with
			// DecryptFailException.
			if (tokenAlgorithm != 1)
				throw new UnsupportedTokenFormatException();
	
			if (mediaForm != 1)
				throw new WrongFormFactorException();
	
			// If nickname is too large, just truncate it. 
			if (nickname.length() > 32)
				nickname = nickname.substring(0,32);
			
			Token token = new Token(tokenSku,nickname,serialNumber,deathDate,
					numberOfDigits,interval,clockDrift,devicePinSetting,
					deviceSerialNumber);
	
			/* Pass to storage handler, possibly throwing exceptions */
			tokenStore.handle(token);
	
			// Reached only after handle returns without throwing.
			return token;
		} catch(EncryptFailException e1) {
			throw new TokenImportFailureException();
		} catch(XmlParseException e3) {
			throw new SdtidFileParseException();
		}
	}
}
