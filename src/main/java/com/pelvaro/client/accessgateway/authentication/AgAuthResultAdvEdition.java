package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

/**
 * AgAuthResultAdvEdition implements the authentication Results/Data for
 * the Advanced edition
 */
public class AgAuthResultAdvEdition extends AgAuthResult {

	private String m_logonSessionIdCookie;
	private String m_logonSessionIndexCookie;
	private String m_masterSessionIdCookie;
	private String m_masterCtxPsCookie;
	private String m_ctxGatewayTicketCookie;

	/**
	 * Retrieve the CookieKeyValuePair[] to be sent with the credentials POST
	 * @return List of Key, Value pairs to be sent as cookies in HTTP request
	 */
	public CookieKeyValuePair[] getCookiesForCredentialsPost()
	{
		// Returns null, not an empty array, when neither logon cookie is set.
		CookieKeyValuePair[] cookies = null;
		int count = 0;
		if(m_logonSessionIdCookie != null) count++;
		if(m_logonSessionIndexCookie != null) count++;
		// The array is sized to the number of non-null cookies, so it has no null slots. ID comes
		// before INDEX when both are present.
		if( count > 0)
		{
			cookies = new CookieKeyValuePair[count];
			int index = 0;
			if(m_logonSessionIdCookie != null) cookies[index++] = new CookieKeyValuePair("LOGON_SESSION_ID", m_logonSessionIdCookie);
			// This is the last slot, so index is not advanced.
			if(m_logonSessionIndexCookie != null) cookies[index] = new CookieKeyValuePair("LOGON_SESSION_INDEX", m_logonSessionIndexCookie);
		}
		return cookies;
	}
	
	
	/* (non-Javadoc)
	 * @see com.pelvaro.client.accessgateway.authentication.AgAuthResult#getCookies()
	 */
	@Override
	public CookieKeyValuePair[] getCookies()
	{
		// Returns null when no session cookie is set. Callers must check for null before
		// iterating.
		CookieKeyValuePair[] cookies = null;
		int count = 0;
		if(m_masterCtxPsCookie != null) count++;
		if(m_masterSessionIdCookie != null) count++;
		if(m_ctxGatewayTicketCookie != null) count++;
		if( count > 0)
		{
			cookies = new CookieKeyValuePair[count];
			int index = 0;
			// The gateway ticket cookie is placed last, after the master and ctxps keys
			if(m_masterCtxPsCookie != null) cookies[index++] = new CookieKeyValuePair("MASTER_CTX_PS_KEY", m_masterCtxPsCookie);
			if(m_masterSessionIdCookie != null) cookies[index++] = new CookieKeyValuePair("MASTER_SESSION_ID", m_masterSessionIdCookie);
			// The ticket always fills the last slot, whichever of the other cookies are present.
			if(m_ctxGatewayTicketCookie != null) cookies[index] = new CookieKeyValuePair("CtxGwyTicket", m_ctxGatewayTicketCookie);
		}
		return cookies;
	}

	
	public void setMasterCtxPsKeyCookie(String value)
	{
		// A null value is ignored, so a setter can never unset a cookie. Only clearCookies resets
		// them.
		if(value != null)
		{
			m_masterCtxPsCookie = value;
		}
	}

	public void setMasterSessionIdCookie(String value)
	{
		if(value != null)
		{
			m_masterSessionIdCookie = value;
		}
	}

	public void setCtxGatewayTicketCookie(String value)
	{
		if(value != null)
		{
			m_ctxGatewayTicketCookie = value;
		}
	}

	public String getMasterCtxPsKeyCookie()
	{
		return m_masterCtxPsCookie;
	}
	
	public String getMasterSessionIdCookie()
	{
		return m_masterSessionIdCookie;
	}
	
	public String getCtxGatewayTicketCookie()
	{
		return m_ctxGatewayTicketCookie;
	}
	
	public String getLogonSessionIdCookie()
	{
		return m_logonSessionIdCookie;
	}
	
	public String getLogonSessionIndexCookie()
	{
		return m_logonSessionIndexCookie;
	}
	
	/**
	 * Set the cookie that is received from the Advanced Edition authentication process
	 * @param value
	 */
	public void setLogonSessionIdCookie(String value)
	{
		if(value != null)
		{
			m_logonSessionIdCookie = value;
		}
	}
	
	/**
	 * Set the cookie that is received from the Advanced Edition authentication process
	 * @param value
	 */
	public void setLogonSessionIndexCookie(String value)
	{
		if(value != null)
		{
			m_logonSessionIndexCookie = value;
		}
	}
	
	/**
	 * Cleanup any cookies created in background login
	 */
	@Override
	public void clearCookies()
	{
		// Resets all five cookies, both the logon-stage pair and the session trio.
		m_logonSessionIdCookie = null;
		m_logonSessionIndexCookie = null;
		m_masterSessionIdCookie = null;
		m_masterCtxPsCookie = null;
		m_ctxGatewayTicketCookie = null;
	}
}
