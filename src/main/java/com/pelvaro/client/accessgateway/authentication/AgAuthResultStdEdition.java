/*
 * Keeps the two session cookie values from a gateway login and returns them as key/value pairs,
 * with net6_cookie first.
 */
package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

/**
 * AgAuthResultStdEdition implements the authentication Results/Data for
 * the Std edition
 */
public class AgAuthResultStdEdition extends AgAuthResult {

	private String m_net6_cookie;
	private String m_net6_user_session;

	public void set_net6_cookie(String net6_cookie)
	{
		// A null argument is ignored, so once a value is set it can only be removed by
		// clearCookies.
		if(net6_cookie != null)
		{
			m_net6_cookie = net6_cookie;
		}
	}
	
	public void set_net6_user_session(String net6_user_session)
	{
		if(net6_user_session != null)
		{
			m_net6_user_session = net6_user_session;
		}
	}

	public String get_net6_cookie()
	{
		return m_net6_cookie;
	}
	
	public String get_net6_user_session()
	{
		return m_net6_user_session;
	}
	
	@Override
	public CookieKeyValuePair[] getCookies() {
		CookieKeyValuePair[] cookies = null;
		int count = 0;
		if(m_net6_cookie != null) count++;
		if(m_net6_user_session != null) count++;

		// count is 0, 1 or 2 and sizes the array exactly; with neither value set the method
		// returns null, not an empty array.
		if( count > 0)
		{
			cookies = new CookieKeyValuePair[count];
			int index = 0;
			if(m_net6_cookie != null) cookies[index++] = new CookieKeyValuePair("net6_cookie", m_net6_cookie);
			if(m_net6_user_session != null) cookies[index] = new CookieKeyValuePair("net6_user_session", m_net6_user_session);
		}
		return cookies;
	}

	@Override
	public void clearCookies()
	{
		m_net6_cookie = null;
		m_net6_user_session = null;
	}

}
