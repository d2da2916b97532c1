/*
 * Holds two net6 cookies for a gateway result. Setters ignore a null cookie or a null value, so a
 * stored cookie is only removed by clearCookies. Getters return the cookie's value or null.
 */
package com.pelvaro.client.authmanager.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.Serializable;

public class AgAuthResultStdEdition extends AgAuthResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	//public
	
	//during this API invocation the attributes are set
	public void set_net6_cookie(CookieKeyValuePair net6_cookie) { if(isCookieValueNotNull(net6_cookie)) m_net6_cookie = net6_cookie; }
	public void set_net6_user_session(CookieKeyValuePair net6_user_session) { if(isCookieValueNotNull(net6_user_session)) m_net6_user_session = net6_user_session; }
	
	//after which, they can be read
	public String get_net6_cookie() { String retValue = null; if(m_net6_cookie != null) retValue = this.m_net6_cookie.getValue(); return retValue; }
	public String get_net6_user_session(){ String retValue = null; if(m_net6_user_session != null) retValue = this.m_net6_user_session.getValue(); return retValue; }
	
	@Override
	public CookieKeyValuePair[] getCookies()
	{
		// Counts the present cookies, sizes the array to match, then fills it with the net6 cookie
		// first. With only the user-session cookie set, the result is a one-element array holding
		// it. Returns null rather than an empty array when neither is present.
		int cookiesCount = 0;
		CookieKeyValuePair[] retCookies = null;
		
		//count cookie values
		if(isCookieValueNotNull(this.m_net6_cookie)) cookiesCount++;
		if(isCookieValueNotNull(this.m_net6_user_session)) cookiesCount++;
		
		if (cookiesCount > 0)
		{
			int cookieIndex = 0;
			retCookies = new CookieKeyValuePair[cookiesCount];
			
			if(isCookieValueNotNull(this.m_net6_cookie)) { retCookies[cookieIndex] = this.m_net6_cookie; cookieIndex++;}
			if(isCookieValueNotNull(this.m_net6_user_session)) retCookies[cookieIndex] = this.m_net6_user_session;
		}
		return retCookies;
	}
	
	@Override
	public void clearCookies()
	{
		this.m_net6_cookie = null;
		this.m_net6_user_session = null;
	}
	
	private static boolean isCookieValueNotNull(CookieKeyValuePair cookie) { return cookie != null && cookie.getValue() != null; }
	
	//attributes
	private CookieKeyValuePair m_net6_cookie;
	private CookieKeyValuePair m_net6_user_session;
}
