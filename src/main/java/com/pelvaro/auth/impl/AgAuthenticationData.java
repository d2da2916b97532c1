package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;

/**
 * 
 * The class stores gateway authentication and session data in a form that is convenient to the AuthMan classes.
 * 
 */
public class AgAuthenticationData
{
	/**
	 * Fields are public and mutable with no validation, so any of them may be null or unset when
	 * read.
	 */
	public AMUrl m_sessionGateway;
	public String m_secureBrowsePrefix;
	public AGAuthProtocolType m_agProtocolType;
	public boolean m_passwordLogon;
	public boolean m_anonLogon;
	public String m_sessionCookies;
	public boolean m_vpnCapable;
	public String m_vpnConfigFileLocation;
	public GatewayProxyMode m_proxyMode;
	public AMUrl m_formsLogoffUrl;
	public String m_legacySetClientResponseBody;

	@Override
	public String toString()
	{
		// The session cookies and legacy set-client response body are left out of this string, so
		// they never reach the log through toString.
		return Utils.format ("Session gateway='%s' Proxy mode='%s' ProtocolType='%s' FormsLogoffUrl='%s' PasswordLogon=%s AnonLogon=%s VPN capable=%s VpnConfigFileLocation='%s'",
				m_sessionGateway, m_proxyMode, m_agProtocolType, m_formsLogoffUrl, m_passwordLogon, m_anonLogon, m_vpnCapable, m_vpnConfigFileLocation);
	}
}
