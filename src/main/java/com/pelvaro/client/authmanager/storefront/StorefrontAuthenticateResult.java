/*
 * Pairs the LoginRet produced by a task run with the one it started from.
 */
package com.pelvaro.client.authmanager.storefront;

class StorefrontAuthenticateResult {
	public LoginRet currentResult;	
	public LoginRet lastResult;
}
