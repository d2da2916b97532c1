/*
 * Stores gateway cookies in a growable list rather than fixed fields. Lookups by name are
 * case-insensitive and return the first match, so a later duplicate is never found. Unlike the
 * other editions, getCookies returns an empty array when the list is empty. A cookie with a null
 * name makes any name lookup throw NullPointerException.
 */
package com.pelvaro.client.authmanager.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.Serializable;
import java.util.ArrayList;

public class AgAuthResultEntEdition extends AgAuthResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	//public
	public void addCookie(CookieKeyValuePair cookie) { m_cookies.add(cookie); }
	
	public CookieKeyValuePair getCookie(String cookieName)
	{
		CookieKeyValuePair match = null;
		
		for (CookieKeyValuePair cookieKeyValuePair : m_cookies) 
		{
			if (cookieKeyValuePair.getName().equalsIgnoreCase(cookieName))
			{
				match = cookieKeyValuePair;
				break;
			}
		}
		
		return match;
	}
	
	@Override
	public CookieKeyValuePair[] getCookies()
	{
		// Returns a new array, but the cookie objects are shared with the list.
		return m_cookies.toArray(new CookieKeyValuePair[m_cookies.size()]);
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show up here; passing null
	 * makes later calls throw.
	 */
	public void replaceCookies(ArrayList<CookieKeyValuePair> cookie)
	{
		m_cookies = cookie;
	}
	
	public ArrayList<CookieKeyValuePair> getCookiesArrayList()
	{
		return m_cookies;
	}
	
	@Override
	public void clearCookies()
	{
		m_cookies.clear();
	}
	
	public void addCookies(ArrayList<CookieKeyValuePair> cookies)
	{
		m_cookies.addAll(cookies);
	}
	
	@Override
	public String get_NSC_AAAC_Cookie()
	{
		String fullVpnCookie = null;
		
		for(CookieKeyValuePair cookie : m_cookies)
		{
			if (cookie.getName().equalsIgnoreCase("NSC_AAAC"))
			{
				// Formats the match as "name=value" using the stored name's casing, so cookie
				// "nsc_aaac" with value "xyz" yields "nsc_aaac=xyz".
				fullVpnCookie = cookie.getName() + "=" + cookie.getValue();
				break;
			}
		}
		
		return fullVpnCookie;
	}
	
	public CookieKeyValuePair get_NSC_CERT_Cookie()
	{
		CookieKeyValuePair nscCertCookie = null;
		
		for(CookieKeyValuePair cookie : m_cookies)
		{
			if (cookie.getName().equalsIgnoreCase("NSC_CERT"))
			{
				nscCertCookie = cookie;
				break;
			}
		}
		
		return nscCertCookie;
	}
	
	public String get_NSC_NAME_CookieValue()
	{
		String nscNameCookieValue = null;
		
		for(CookieKeyValuePair cookie : m_cookies)
		{
			if (cookie.getName().equalsIgnoreCase("NSC_NAME"))
			{
				nscNameCookieValue = cookie.getValue();
				break;
			}
		}
		
		return nscNameCookieValue;
	}
	
	//attributes
	private ArrayList<CookieKeyValuePair> m_cookies = new ArrayList<CookieKeyValuePair>();

	public AgAuthResultEntEdition()
	{}
}
