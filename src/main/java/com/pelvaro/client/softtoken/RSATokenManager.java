/*
 * Wraps the SecurID library for the first stored soft token. The constructor opens the library and
 * takes a snapshot of its token list once, and the getters and deleteToken read that snapshot
 * through isTokenInstalled. When no token is present, the string getters return a localized
 * not-found message instead of throwing. displayGetPinDialog collects a PIN and passes it to
 * RSAShowPinPasscodeActivity in an intent extra.
 */
package com.pelvaro.client.softtoken;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.ui.activities.softtoken.RSAShowPinPasscodeActivity;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.ArrayList;
import java.util.Collections;

/*
 * RSA SOFT TOKEN: Class that wraps most interaction with the RSA Component Library
 */
public class RSATokenManager
{
	//
	// Private data
	//
	private static final int TOKEN_INDEX = 0;
	/**
	 * Static, so all instances share it, and each constructor overwrites it with the string from
	 * its own context's resources.
	 */
	private static String m_strTokenNotFound;
	
	private AndroidSecurIDLib m_lib = null;
	/**
	 * Read once in the constructor; no method here refreshes it, so isTokenInstalled and the
	 * getters reflect the tokens present at construction.
	 */
	private ArrayList<TokenMetadata> m_tokenList = null;
	
	Context m_context = null;
	Resources m_resources = null;
	
	
	public RSATokenManager(Context context) throws InvalidParameterException, SecurIDLibException
	{
		m_context = context;
		m_resources = context.getResources();
		m_strTokenNotFound = m_resources.getString(R.string.strRSANoTokenFound);
		
		m_lib = new AndroidSecurIDLib(context);
		// Collections.list copies the library's Enumeration into a list so the first token can be
		// reached by index.
		m_tokenList = Collections.list(m_lib.getTokenList());
	}
	
	
	/*
	 * Method to check if token is installed
	 */
	public boolean isTokenInstalled()
	{
		// True only when at least one token was in the store when this manager was built.
		return (m_tokenList != null && m_lib != null && m_tokenList.size() > 0);
	}
	
	/*
	 * Method to get token serial number
	 */
	public String getSerialNumber()
	{
		String serialNumber = m_strTokenNotFound;
	
		if (isTokenInstalled())
		{
			// Only the token at TOKEN_INDEX, the first one, is consulted even when several are
			// stored.
			TokenMetadata tokenData = m_tokenList.get(TOKEN_INDEX);
			serialNumber = tokenData.getSerialNumber();
		}
		return serialNumber;
	}
		
	/*
	 * Method to get Expiration date.
	 */
	public String getExpiryDateString()
	{
		String expiryDate = m_strTokenNotFound;

		if (isTokenInstalled())
		{			
			TokenMetadata tokenData = m_tokenList.get(TOKEN_INDEX);		
			// The expiration value is formatted as a date only, in the device's locale, with no
			// time of day.
			expiryDate = DateUtils.formatDateTime(m_context, tokenData.getExpirationDate(), DateUtils.FORMAT_SHOW_DATE);
		}
		return expiryDate;
	}
	
	/*
	 * Method that displays a GetPin dialog.
	 */
	public void displayGetPinDialog()
	{
		CredentialsGathererInterface.CollectGenericSingleLineCallback callback = new CredentialsGathererInterface.CollectGenericSingleLineCallback()
		{
			@Override
			public void onPositiveButton(String string)
			{
				// On confirm, the entered PIN goes to the passcode activity as the "Pin" extra;
				// cancelling does nothing.
				Intent intent = new Intent(m_context, RSAShowPinPasscodeActivity.class);
				intent.putExtra("Pin", string);
				m_context.startActivity(intent);
			}

			@Override
			public void onCancel() {
			}
		};
		CredentialsGatherer.collectSingleLineInput( m_context.getResources().getString(R.string.strRsaSecurId),
				m_context.getResources().getString(R.string.strEnterPinMessage),
				true,
				m_context,
				callback,
				9);
	}
	
	/*
	 * Method to remove the token. 
	 */
	public void deleteToken() throws DatabaseException, TokenNotFoundException, InvalidParameterException, SecurIDLibException
	{
		if (isTokenInstalled())
		{			
			TokenMetadata tokenData = m_tokenList.get(TOKEN_INDEX);		
			String serialNumber = tokenData.getSerialNumber();
			// Removes the token from the library store by serial number; nothing happens when no
			// token was found.
			m_lib.deleteToken(serialNumber);
			
		}
	}
}
