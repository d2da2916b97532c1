/*
 * Holds the session cookies gathered for one kind of gateway login and hands them back as
 * key/value pairs for later requests. Setters store the three named cookie values and a ready-made
 * load balance pair; getCookies packs whichever are non-null into an exact-size array, and
 * clearCookies drops the three named values.
 */
package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

/**
 * AgAuthResultEntEdition implements the authentication Results/Data for
 * the Enterprise edition
 */
public class AgAuthResultEntEdition extends AgAuthResult {
	/**
	 * The setters for these fields assign even null, so passing null removes that cookie from the
	 * next getCookies result.
	 */
	private String m_nsc_aaac_cookie;
	private String m_nsc_epac_cookie;
	private String m_nsc_dlge_cookie;
	private CookieKeyValuePair m_nsc_loadBalanceCookie;
	
	public void set_nsc_aaac_cookie(String nsc_aaac_cookie)
	{
		m_nsc_aaac_cookie = nsc_aaac_cookie;
	}

	public void set_nsc_epac_cookie(String nsc_epac_cookie)
	{
		m_nsc_epac_cookie = nsc_epac_cookie;
	}

	public String get_nsc_aaac_cookie()
	{
		return m_nsc_aaac_cookie;
	}
	public String get_nsc_epac_cookie()
	{
		return m_nsc_epac_cookie;
	}

	
	/* (non-Javadoc)
	 * @see com.pelvaro.client.accessgateway.authentication.AgAuthResult#getCookies()
	 */
	@Override
	public CookieKeyValuePair[] getCookies()
	{
		CookieKeyValuePair[] cookies = null;
		int count = 0;
		if(m_nsc_aaac_cookie != null) count++;
		if(m_nsc_epac_cookie != null) count++;
		if(m_nsc_dlge_cookie != null) count++;
		if(m_nsc_loadBalanceCookie != null) count++;

		// Returns null rather than an empty array when nothing is set. The order is fixed as
		// NSC_AAAC, NSC_EPAC, NSC_DLGE, then the load balance pair; with only NSC_EPAC and the
		// load balance pair set, the result has length 2 in that order.
		if( count > 0)
		{
			cookies = new CookieKeyValuePair[count];
			int index = 0;
			if(m_nsc_aaac_cookie != null) cookies[index++] = new CookieKeyValuePair("NSC_AAAC", m_nsc_aaac_cookie);
			if(m_nsc_epac_cookie != null) cookies[index++] = new CookieKeyValuePair("NSC_EPAC", m_nsc_epac_cookie);
			if(m_nsc_dlge_cookie != null) cookies[index++] = new CookieKeyValuePair("NSC_DLGE", m_nsc_dlge_cookie);
			if(m_nsc_loadBalanceCookie != null) cookies[index] = m_nsc_loadBalanceCookie;
		}
		return cookies;
	}
	
	public void set_nsc_dlge_cookie(String value)
	{
		m_nsc_dlge_cookie = value;
	}
	
	public String get_nsc_dlge_cookie()
	{
		return m_nsc_dlge_cookie;
	}
	
	/**
	 * Cleanup any cookies created in background login
	 */
	@Override
	public void clearCookies()
	{
		// The load balance pair is not reset here, so getCookies still returns it after this call.
		m_nsc_aaac_cookie = null;
		m_nsc_epac_cookie = null;
		m_nsc_dlge_cookie = null;
	}

	/**
	 * Set the load balancing cookie sent along with the other cookies
	 */
	public void setLoadBalanceCookie(CookieKeyValuePair cookie)
	{
		m_nsc_loadBalanceCookie = cookie;
	}

	
}
