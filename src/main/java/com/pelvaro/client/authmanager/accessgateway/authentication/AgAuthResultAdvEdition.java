/*
 * Holds two groups of gateway cookies. The logon-session id and index are returned for the
 * credentials post. The master session id, CtxPs key and gateway ticket are returned by
 * getCookies. Each setter ignores a null cookie or one with a null value, so a stored cookie is
 * never overwritten by an empty one; only clearCookies resets the fields.
 */
package com.pelvaro.client.authmanager.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.Serializable;

public class AgAuthResultAdvEdition extends AgAuthResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Counts the present cookies, sizes the array to match, then fills it in fixed order. With
	 * only the index cookie set, the count is 1 and the array is [index]. Returns null, not an
	 * empty array, when neither is present.
	 */
	public CookieKeyValuePair[] getCookiesForCredentialsPost()
	{
		int cookiesCount = 0;
		CookieKeyValuePair[] retCookies = null;
		
		//count cookie values
		if(isCookieValueNotNull(this.m_logonSessionIdCookie)) cookiesCount++;
		if(isCookieValueNotNull(this.m_logonSessionIndexCookie)) cookiesCount++;
		
		if (cookiesCount > 0)
		{
			int cookieIndex = 0;
			retCookies = new CookieKeyValuePair[cookiesCount];
			
			if(isCookieValueNotNull(this.m_logonSessionIdCookie)) { retCookies[cookieIndex] = this.m_logonSessionIdCookie; cookieIndex++; }
			if(isCookieValueNotNull(this.m_logonSessionIndexCookie)) retCookies[cookieIndex] = this.m_logonSessionIndexCookie;
		}
		return retCookies;
	} 
	
	@Override
	public CookieKeyValuePair[] getCookies()
	{
		int cookiesCount = 0;
		CookieKeyValuePair[] retCookies = null;
		
		//count cookie values
		if(isCookieValueNotNull(this.m_masterCtxPsCookie)) cookiesCount++;
		if(isCookieValueNotNull(this.m_masterSessionIdCookie)) cookiesCount++;
		if(isCookieValueNotNull(this.m_ctxGatewayTicketCookie)) cookiesCount++;
		
		if (cookiesCount > 0)
		{
			int cookieIndex = 0;
			retCookies = new CookieKeyValuePair[cookiesCount];
			
			if(isCookieValueNotNull(this.m_masterCtxPsCookie)) {retCookies[cookieIndex] = this.m_masterCtxPsCookie; cookieIndex++; }
			if(isCookieValueNotNull(this.m_masterSessionIdCookie)) {retCookies[cookieIndex] = this.m_masterSessionIdCookie; cookieIndex++;}
			if(isCookieValueNotNull(this.m_ctxGatewayTicketCookie)) retCookies[cookieIndex] = this.m_ctxGatewayTicketCookie;
		}
		return retCookies;
	}
	
	public void setMasterCtxPsKeyCookie(CookieKeyValuePair value) { if(isCookieValueNotNull(value)) m_masterCtxPsCookie = value; }
	public void setMasterSessionIdCookie(CookieKeyValuePair value) { if(isCookieValueNotNull(value)) m_masterSessionIdCookie = value; }
	public void setCtxGatewayTicketCookie(CookieKeyValuePair value) { if(isCookieValueNotNull(value)) m_ctxGatewayTicketCookie = value; }
	/**
	 * These getters return the cookie's value string, or null when the field was never set or has
	 * been cleared.
	 */
	public String getMasterCtxPsKeyCookie() { String retValue = null; if(m_masterCtxPsCookie != null) retValue = this.m_masterCtxPsCookie.getValue(); return retValue; }
	public String getMasterSessionIdCookie(){ String retValue = null; if(m_masterSessionIdCookie != null) retValue = this.m_masterSessionIdCookie.getValue(); return retValue; }
	public String getCtxGatewayTicketCookie(){ String retValue = null; if(m_ctxGatewayTicketCookie != null) retValue = this.m_ctxGatewayTicketCookie.getValue(); return retValue; }
	
	
	
	public String getLogonSessionIdCookie(){ String retValue = null; if(m_logonSessionIdCookie != null) retValue = this.m_logonSessionIdCookie.getValue(); return retValue; }
	public String getLogonSessionIndexCookie(){ String retValue = null; if(m_logonSessionIndexCookie != null) retValue = this.m_logonSessionIndexCookie.getValue(); return retValue; }	
	
	public void setLogonSessionIdCookie(CookieKeyValuePair value) { if(isCookieValueNotNull(value)) m_logonSessionIdCookie = value; }
	public void setLogonSessionIndexCookie(CookieKeyValuePair value) { if(isCookieValueNotNull(value)) m_logonSessionIndexCookie = value; }
	
	@Override
	public void clearCookies()
	{
		this.m_logonSessionIdCookie = null;
		this.m_logonSessionIndexCookie = null;
		this.m_masterSessionIdCookie = null;
		this.m_masterCtxPsCookie = null;
		this.m_ctxGatewayTicketCookie = null;
	}
		
	/**
	 * True only when all three master cookies are held with non-null values; the logon-session
	 * cookies do not count.
	 */
	public boolean cookiesForLogonRead()
	{
		return (isCookieValueNotNull(this.m_ctxGatewayTicketCookie) && isCookieValueNotNull(this.m_masterCtxPsCookie) && isCookieValueNotNull(this.m_masterSessionIdCookie));
	}
	
	/**
	 * A cookie counts as present only if both the object and its value are non-null.
	 */
	private static boolean isCookieValueNotNull(CookieKeyValuePair cookie) { return cookie != null && cookie.getValue() != null; }
	
	private CookieKeyValuePair m_masterSessionIdCookie;
	private CookieKeyValuePair m_masterCtxPsCookie;	
	private CookieKeyValuePair m_ctxGatewayTicketCookie;	
	
	private CookieKeyValuePair m_logonSessionIdCookie;
	private CookieKeyValuePair m_logonSessionIndexCookie;
}
