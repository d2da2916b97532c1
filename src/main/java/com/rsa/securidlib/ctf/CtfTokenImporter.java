package com.rsa.securidlib.ctf;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.util.SecureBytes;
import com.rsa.securidlib.crypto.CryptoDelegate;
import com.rsa.securidlib.crypto.CryptoManager;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.Token;
import com.rsa.securidlib.tokenstorage.TokenImportHandler;

/**
 * Turns CTF text plus a password into a Token and hands it to the import handler.
 */
public class CtfTokenImporter
{
	private DeviceInfo deviceInfo;
	private CryptoDelegate cryptoConfig;
	private TokenImportHandler tokenStore;

    /**
     * Constructs an importer associated with the provided parameters. 
     *  
     * @param deviceInfo the device information used for device binding. 
     * @param cryptoConfig the CryptoDelegate handed to CryptoManager
     * when it has none yet.
     * @param tokenStore the handler that receives imported tokens. 
     * @throws InvalidParameterException where a parameter provided is null. 
     */	
	public CtfTokenImporter(DeviceInfo deviceInfo, CryptoDelegate cryptoConfig, TokenImportHandler tokenStore) throws InvalidParameterException
	{
		if (deviceInfo == null || cryptoConfig == null || tokenStore == null)
			throw new InvalidParameterException();
		
		this.deviceInfo = deviceInfo;
		this.cryptoConfig = cryptoConfig;
		this.tokenStore = tokenStore;

	}

    /**
     * Import a CTF token and pass it to the TokenImportHandler given at creation time. 
     * @param rawInput the raw CTF token data as a String.
     * @param tokenPassword the token password.
     * @return the Token instance for the imported token.
     * @throws InvalidParameterException where a parameter provided is null. 
     * @throws InvalidCtfFormatException when the token does not have the
     * expected format or number of characters. 
     * @throws CtfTypoChecksumException when the CTF token checksum does not match. 
     * @throws InvalidDeviceBindingException when the CTF token is bound 
     * to a device and the current device does not match the one to which 
     * it was bound. 
     * @throws CtfPasswordIncorrectException when the password does not 
     * match. 
     * @throws DeviceIDInaccessibleException when no device ID is accessible.
     * @throws UnsupportedTokenFormatException if the CTF token uses an 
     * unsupported PIN policy. 
     * @throws TokenImportFailureException when the token secret could not
     * be decrypted or stored.  
     * @throws ExpiredTokenException if the token has expired. 
     */
	public Token importToken(String rawInput, SecureBytes tokenPassword) throws InvalidParameterException, InvalidCtfFormatException, CtfTypoChecksumException, InvalidDeviceBindingException, CtfPasswordIncorrectException, DeviceIDInaccessibleException, UnsupportedTokenFormatException, TokenImportFailureException, ExpiredTokenException
	{
		if (rawInput == null || tokenPassword == null)
			throw new InvalidParameterException();
		
		Token token = null;
		// The constructor checks the format and checksum before any field is read.
		CtfToken ctfToken = new CtfToken(rawInput, tokenPassword, deviceInfo);
		
		String serial = ctfToken.getSerialNumber();
		long expiryDate = ctfToken.getExpiryDate();
		int checkWindow = ctfToken.getCheckWindow();
		int interval = ctfToken.getIntervalSeconds();
		int pinLength = ctfToken.getPinLength();
		int otpLength = ctfToken.getOtpLength();
		int pinPolicy = ctfToken.getPinFlag();
		
		// The binding check runs before decryption, so a device mismatch fails without any key
		// derivation.
		if (!ctfToken.checkDeviceBinding())
			throw new InvalidDeviceBindingException();
		
		String matchedDevId = ctfToken.getMatchedDeviceId();
		
		// initialize CryptoManager from the CryptoDelegate
		CryptoManager crypto = CryptoManager.getInstance();
		// The delegate is set only when none is present. An existing one is kept, and a failure to
		// set it is ignored.
		boolean b = crypto.hasDelegate();
		if (!b) {
			try {
				crypto.setDelegate(cryptoConfig);
			} catch (CryptoInitializationException e) {
				// Intentionally Ignored
			}
		}
		
		byte[] seed = null;
		
		try {
			seed = ctfToken.decryptSeed();
			SecureBytes secSeed = new SecureBytes(seed);
			
			// only PIN policy 1 is supported
			if (pinPolicy == 1)
				token = new Token(secSeed, "", serial, expiryDate, checkWindow, interval, pinLength, otpLength, matchedDevId);
			else
				throw new UnsupportedTokenFormatException();
		}
		catch (EncryptFailException e) {
			throw new TokenImportFailureException();
		}
		catch (DecryptFailException e) {
			throw new TokenImportFailureException();
		}
		finally {
			// The raw seed array is wiped on every exit path, whether the import succeeds or
			// throws.
			if (seed != null) {
				try {
					SecureBytes.wipe(seed);
				} catch (EncryptFailException e) {
					// Intentionally Ignored
				}
			}
		}
		
		// The unsupported-policy branch throws, so the token reaching the handler is never null.
		tokenStore.handle(token);
		return token;
	}

}
