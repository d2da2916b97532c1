/*
 * Exposes details and actions for the first installed SecurID token. The constructor loads the "no
 * token found" text and takes a snapshot of the library's token list; the getters return that text
 * when the snapshot is empty. displayGetPinDialog collects a PIN through RSAUIAdapter and starts
 * the passcode screen with it, and deleteToken removes the first token from the library.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.ui.activities.softtoken.RSAShowPinPasscodeActivity;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class providers interface to RSA Softoken SDK.Methods related to RSA Token like view token details, display pin to generate passcode, delete token()
 *
 */
public class RSATokenManager
{
	/**
	 * Every lookup uses the first token of the snapshot.
	 */
	private static final int TOKEN_INDEX = 0;
	/**
	 * Static, so each new instance overwrites it for all instances.
	 */
	private static String m_strTokenNotFound;
	private AndroidSecurIDLib m_lib = null;
	private ArrayList<TokenMetadata> m_tokenList = null;
	Context m_context = null;
	Resources m_resources = null;
	
	public RSATokenManager(Context context) throws InvalidParameterException, SecurIDLibException
	{
		m_context = context;
		m_resources = context.getResources();
		m_strTokenNotFound = m_resources.getString(R.string.strRSANoTokenFound);
		m_lib = new AndroidSecurIDLib(context);
		// Snapshot: a token deleted or imported later is reflected only by a new RSATokenManager.
		m_tokenList = Collections.list(m_lib.getTokenList());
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
	
	public String getSerialNumber()
	{
		String serialNumber = m_strTokenNotFound;
		if (isTokenInstalled())
		{
			TokenMetadata tokenData = m_tokenList.get(TOKEN_INDEX);
			serialNumber = tokenData.getSerialNumber();
		}
		
		return serialNumber;		
	}
	
	public String getExpiryDateString()
	{
		String expiryDate = m_strTokenNotFound;
		if (isTokenInstalled())
		{
			TokenMetadata tokenData = m_tokenList.get(TOKEN_INDEX);
			// Formats the expiration instant as a localized date without time.
			expiryDate = DateUtils.formatDateTime(m_context, tokenData.getExpirationDate(), DateUtils.FORMAT_SHOW_DATE);
		}

		return expiryDate;
	}
	
	public void displayGetPinDialog()
	{
		RSAUIAdapter.CollectGenericSingleLineCallback callback = new RSAUIAdapter.CollectGenericSingleLineCallback()
		{
			@Override
			public void onPositiveButton(String userInput)
			{				
				Intent showPinPasscodeIntent = new Intent(m_context, RSAShowPinPasscodeActivity.class);
				// The entered PIN travels to RSAShowPinPasscodeActivity under the key "Pin".
				showPinPasscodeIntent.putExtra("Pin", userInput);
				m_context.startActivity(showPinPasscodeIntent);
			}

			@Override
			public void onCancel()
			{
			}
		};

		// The activity starts only on the positive button; cancel does nothing.
		RSAUIAdapter.collectPinAndPerformCallback(m_context, callback);
	}
	
	/**
	 * Deletes the installed token, if any.
	 * 
	 * @throws DatabaseException
	 * @throws TokenNotFoundException
	 * @throws InvalidParameterException
	 * @throws SecurIDLibException
	 */
	public void deleteToken() throws DatabaseException, TokenNotFoundException, InvalidParameterException, SecurIDLibException
	{
		// Does nothing when no token is installed. The snapshot is not updated afterwards, so this
		// instance still reports the deleted token.
		if ((isTokenInstalled()))
		{
			TokenMetadata tokenData = m_tokenList.get(TOKEN_INDEX);
            String serialNumber = tokenData.getSerialNumber();
            m_lib.deleteToken(serialNumber);			
		}
	}
}
