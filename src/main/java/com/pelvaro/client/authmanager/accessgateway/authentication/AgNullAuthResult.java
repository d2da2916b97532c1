/*
 * Cookie-less result: clearing does nothing and getCookies returns null.
 */
package com.pelvaro.client.authmanager.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

public class AgNullAuthResult extends AgAuthResult
{
	@Override
	public void clearCookies(){ return; }

	@Override
	public CookieKeyValuePair[] getCookies(){ return null; }
}
