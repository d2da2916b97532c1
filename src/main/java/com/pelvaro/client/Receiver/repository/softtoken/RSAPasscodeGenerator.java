/*
 * Produces one-time passcodes from the first token known to the SecurID library. The constructor
 * opens the library and takes a snapshot of its token list; every later call reads element 0 of
 * that snapshot. Tokens imported after construction are seen only by a new instance.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RSAPasscodeGenerator
{
	private AndroidSecurIDLib m_lib = null;
	private ArrayList<TokenMetadata> m_tokenList = null;
	
    public RSAPasscodeGenerator(Context context) throws InvalidParameterException, SecurIDLibException
	{
		m_lib = new AndroidSecurIDLib(context);
		// Snapshot taken once; deleting or importing tokens afterwards does not change this list.
		m_tokenList = Collections.list(m_lib.getTokenList());
	}

	public Otp getOtp(String pin)
			throws InvalidPinException, InvalidPinLengthException, InvalidParameterException, ExpiredTokenException, SecurIDLibException
	{
		Otp otp = null;
		if ((m_tokenList != null) && (m_lib != null))
		{
			// Precondition: at least one token. On an empty list get(0) throws
			// IndexOutOfBoundsException before the library is called.
			TokenMetadata tokenData = m_tokenList.get(0);			
			// The PIN is converted with the platform default charset.
			otp = m_lib.getOtp(tokenData.getSerialNumber(),	pin.getBytes());			
		}

		return otp;
	}
	
	public Otp getNextOtp(String pin)
			throws InvalidPinException, InvalidPinLengthException, InvalidParameterException, ExpiredTokenException, SecurIDLibException
	{
		Otp otp = null;
		if ((m_tokenList != null) && (m_lib != null))
		{
			TokenMetadata tokenData = m_tokenList.get(0);			
			otp = m_lib.getNextOtp(tokenData.getSerialNumber(), pin.getBytes());
		}

		return otp;
	}


	public char[] getPasscode(char[] pin) throws InvalidPinException, InvalidPinLengthException, InvalidParameterException, ExpiredTokenException, SecurIDLibException
	{
		String pass = "";
		String strPin = new String(pin);
		// Zeroes the caller's PIN array as soon as it has been copied, so the caller must not
		// reuse it.
		Arrays.fill(pin, '\0');		
		Otp otp = getOtp(strPin);

		if (otp != null)
		{
			pass = otp.getOtp();
		}
		    	    
		// Returns an empty array when no Otp was produced.
		return pass.toCharArray();
	}

	/** Some tokens require PIN prefix when building passcode to sign in */
	public boolean requiresPrefixPINtoPasscode()
	{
		boolean retValue = false;
		if ((m_tokenList != null) && (m_lib != null))
		{
			// True only when the first token's type equals 31.
			if (31 == m_tokenList.get(0).getType())
			{
				retValue = true;
			}
		}
		return retValue;
	}
	/**
	 * Checks whether the SoftotpToken is installed or not and returns Boolean
	 *
	 * @return True if SoftotpToken is installed, false otherwise.
	 */
	public boolean isTokenInstalled()
	{
		return (m_tokenList != null) && (m_lib != null) && (m_tokenList.size() > 0);
	}	
	
}
