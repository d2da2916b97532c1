/*
 * Adapts a LaunchAppUriParser to ProfileProxy. Values the launch URI carries are read from the
 * parser on every call. The remaining settings are fixed constants: SD card access 0, audio 1, TLS
 * setting 2, device management id -1, no profile name, and clipboard, local IME, predictive text
 * and password saving all off. refresh does nothing because the parser is set once in a
 * constructor and never replaced.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import com.pelvaro.client.UriParsers.LaunchAppUriParser;

import java.net.URISyntaxException;

public class UriBasedProfileProxy implements ProfileProxy {

	private LaunchAppUriParser m_parser;
	
	public UriBasedProfileProxy(LaunchAppUriParser parser){
		m_parser = parser;
	}
	
	/**
	 * Parsing happens here, so a malformed string throws URISyntaxException and no proxy is
	 * created.
	 */
	public UriBasedProfileProxy(String uriString) throws URISyntaxException{
		m_parser = new LaunchAppUriParser(uriString);
	}
	
	public boolean isKeepScreenOn() {
		return m_parser.isKeepScreenOn();
	}

	public int getSessionResolution() {
		return (m_parser.getSessionResolution());
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean isExtendedKeyboardEnabled() {
		// A keyboard map of 0 in the URI means the extended keyboard is off, and any nonzero map
		// turns it on.
		return (m_parser.getKeyboardMap() != 0);
	}

	@Override
	public long getExtendedKeyboardMap() {
		return m_parser.getKeyboardMap();
	}

	@Override
	public int getSDCardAccessLevel() {
		return 0;
	}

	@Override
	public int getScreenOrientation() {
		return m_parser.getScreenOrientation();
	}

	@Override
	public String getAddress() {
		return m_parser.getAddress();
	}

	@Override
	public int getAgAuthMode() {
		return m_parser.getGatewayAuth();
	}

	@Override
	public int getAgType() {
		return m_parser.getGatewayType();
	}

	@Override
	public String getDomain() {
		return m_parser.getDomain();
	}

	@Override
	public String getProfileName() {
		// Always null, so callers that show or look up a profile name must handle null.
		return null;
	}
	
	@Override
	public boolean isAppListCached() {
		return false;
	}

	@Override
	public String getUsername() { 
		return m_parser.getUsername();
	}


	/**
	 * Not part of ProfileProxy, so only callers that hold the concrete UriBasedProfileProxy can
	 * reach it.
	 */
	public String getAppName() { 
		return m_parser.getAppInName(); 
	}

	@Override
	public boolean bAskBeforeExiting() {
		return m_parser.isAskBeforeExit();
	}

	@Override
	public int getShortcutCookie() {
		return (m_parser.getShortcutCookie());
	}

	@Override
	public int getAudioSetting() { 
		return 1;
	}

	@Override
	public boolean getScrollingMode() {
		return m_parser.getScrollingMode();
	}

	@Override
	public boolean getClipboardAccessSetting() { 
		return false;
	}

	@Override
	public boolean getLocalIME() { 
		return false;
	}

	@Override
	public boolean getPredictiveText() { 
		return false;
	}

	@Override
	public boolean isUsingRSASoftToken() {
		return m_parser.isUsingRSASoftToken();
	}

	// 0: direct, 2: delivery services, 3: gateway, 4: gateway with delivery services
	@Override
	public int getProfileType() {
		int accountType = 0;
		// Access gateway is tested first, and delivery services only choose between 4 and 3 inside
		// it. For example, gateway plus delivery services gives 4, gateway alone gives 3, delivery
		// services alone gives 2, and neither gives 0.
		if(m_parser.isUsingAccessGateway()) 
		{
			if(m_parser.isUsingDeliveryServices())
			{
				accountType = 4;
			}
			else
			{
				accountType = 3;
			}
	     }
		 else if(m_parser.isUsingDeliveryServices())
		 {
				accountType = 2;		 
		 }
		return accountType;
	}

	@Override
	public String getDefaultGatewayAddress(){ 
		// Null unless an access gateway is used. When one is, the gateway address is the URI's
		// main address, so this returns the same value as getAddress.
		String gatewayAddresss = null;
		boolean bGateway = m_parser.isUsingAccessGateway();
		
		if (bGateway)
		{
			gatewayAddresss = m_parser.getAddress();
		}
		return gatewayAddresss;
	}

	@Override
	public boolean isPasswordSaveAllowed() {
		return false;
	}
	
	@Override
	public boolean isUsingSmartCardAuth() {
		return m_parser.isUsingSmartcardAuth();
	}
	
	@Override
	public int getDeviceManagementId() {
		return -1;
	}
	
	@Override
	public boolean adjustICAFileBeforeLaunch() {
		return false;
	}

	@Override
	public int getSSLSDKTlsVersion() {
		// Fixed at 2, the same value SettingsProxy uses when "sslsdk" is absent, and no stored
		// setting is consulted.
		return 2;
	}
	
	@Override
	public boolean getEDTSetting() {
		return true;
	}
}
