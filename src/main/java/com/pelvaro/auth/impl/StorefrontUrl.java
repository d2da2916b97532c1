/*
 * Holds the path of the roaming accounts service endpoint.
 */
package com.pelvaro.auth.impl;

public class StorefrontUrl
{
	public static final String ACCOUNTS_SERVICE = "/Citrix/Roaming/accounts";
}
