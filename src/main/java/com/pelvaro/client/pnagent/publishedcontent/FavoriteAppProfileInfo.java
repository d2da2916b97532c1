package com.pelvaro.client.pnagent.publishedcontent;

import android.app.Activity;
import android.database.Cursor;

import com.pelvaro.client.accessgateway.AccessGateway;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.client.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.client.pnagent.AccessGatewayInformation;
import com.pelvaro.client.pnagent.contenthandlers.ConfigXmlHandler;
import com.pelvaro.client.pnagent.networking.ConfigXmlPathBuilder;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.ProfileListHandler;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxyFactory;

/**
 * Gathers the profile, credentials and gateway settings needed to launch a favourite application.
 */
public class FavoriteAppProfileInfo {

	private Activity m_activity;	
	private int m_profileId;//the id of the profile selected by the user
	private String m_configXmlUrl; // the fully validated Url as constructed by ConfigXmlPathBuilder
	private ConfigXmlHandler m_configXmlHandler;
	private String m_userName;
	private char[] m_password;	
	private String m_domain;
	private ProfileProxy m_profileProxy;
	private AccessGatewayInformation m_agInfo;
	private char[] m_rsaPasscode;
	
	/**
	 * initialises the variables that are needed to launch a favorite application
	 * @param activity activity that is calling this function
	 * @param profileDatabase object of ProfileDatabase class that has an opened connection to the profile database
	 * @param profileId profile id of the profile to which the favorite belongs
	 * @return returns true and the initialisation was successful
	 * returns false otherwise
	 */
	public boolean initialise(Activity activity, ProfileDatabase profileDatabase,
			int profileId) {
		boolean result = false;
		m_profileId = profileId;
		m_activity = activity;
		
		// A null database, an empty cursor or an InvalidProfileException all leave result false;
		// fields set before the failure keep their values.
		if(profileDatabase!=null){
			Cursor profileCursor = profileDatabase.getProfile(profileId);
			if(profileCursor.moveToFirst()){
				try
				{
					String password = ProfileListHandler.getAccountPassword(m_activity, profileCursor);
					// Kept as a char array so it can be passed to the gateway auth data.
					m_password =  (password == null)? null : password.toCharArray();
					m_profileProxy = ProfileProxyFactory.createProfileProxy(profileCursor, profileDatabase.getSettingsCursor());
					m_userName = m_profileProxy.getUsername();
					m_domain = m_profileProxy.getDomain();	
					// May be null if the profile address cannot form a URL.
					m_configXmlUrl = ConfigXmlPathBuilder.buildConfigXmlUrl(m_profileProxy.getAddress());
					m_agInfo = new AccessGatewayInformation();
						
					if(m_profileProxy.isUsingAccessGateway()){
						m_agInfo.m_bUsingAccessGateway = true;
						m_agInfo.m_agType = m_profileProxy.getAgType();
						m_agInfo.m_agAuthMode = m_profileProxy.getAgAuthMode();
					}
					else
					{
						m_agInfo.m_bUsingAccessGateway = false;
					}
					result = true;
				}		
				
				catch (InvalidProfileException e) {
					// result stays false
				}
				
			}
			
		}
		
		return result;
	}
	/**
	 * Calculate AgAuthnData, based on our result and user's preferences which is used to 
	 * create an access gateway instance
	 * Just need an AgRsaAuthnData for RSA 
	 */
	public void createAgInstance(){
		
		// Requires a successful initialise; m_agInfo and m_profileProxy are used unchecked.
		AgAuthnData agAuthnData = null;
		
		// 1 = domain only, 2 = RSA, 3 = RSA and domain
		switch(m_agInfo.m_agAuthMode)
		{
		// Any other auth mode leaves agAuthnData null when passed to createInstance.
		case 1:
			agAuthnData = new AgDomainOnlyAuthnData(m_userName, m_password, m_domain);
			break;
		case 2:
			// The RSA passcode must be set through setRsaPasscode first, otherwise null is passed.
			agAuthnData = new AgRsaAuthnData(m_userName, m_rsaPasscode);
			break;
		case 3:
			agAuthnData = new AgRsaDomainAuthnData(m_userName, m_rsaPasscode, m_password, m_domain);
			break;	
		}
		m_agInfo.m_gateway = AccessGateway.createInstance(m_agInfo.m_agType, m_agInfo.m_agAuthMode, agAuthnData, m_profileProxy.getAddress());		
	
	}
	
	
	public int getProfileId() {
		return m_profileId;
	}
	
		
	public String getConfigXmlUrl() {
		return m_configXmlUrl;
	}
	
	public void setConfigXmlUrl(String configXmlUrl)
	{
		m_configXmlUrl = configXmlUrl;
	}

	public ConfigXmlHandler getConfigXmlHandler() {
		return m_configXmlHandler;
	}
	
	public void setConfigXmlHandler(ConfigXmlHandler configXmlHandler) {
		m_configXmlHandler = configXmlHandler;
	}

	public String getUserName() {
		return m_userName;
	}
	
	public char[] getPassword() {
		return m_password;
	}

	public void setPassword(char[] password)
	{
				
		// Stores a copy, so the caller may clear its array; a null argument throws.
		m_password = password.clone();
			
	}

	public char[] getRsaPasscode() {
		return m_rsaPasscode;
	}

	public void setRsaPasscode(char[] rsaPasscode)
	{
					
		m_rsaPasscode = rsaPasscode.clone();
				
	}

	public String getDomain() {
		return m_domain;
	}

	public ProfileProxy getProfileProxy() {
		return m_profileProxy;
	}

	public AccessGatewayInformation getAgInfo() {
		return m_agInfo;
	}
	/**
	 * fills the AgAuthresult for the m_agInfo instance of AccessGatewayInformation that is created 
	 * after the successful authentication of the user
	 * @param agAuthResult object of AgAuthResult that was created during authentication
	 */
	
	public void setAgInfoAuthResult(AgAuthResult agAuthResult){
		// Does nothing before a successful initialise.
		if(null!=m_agInfo)
			m_agInfo.m_authResult = agAuthResult;
	}

	
}
