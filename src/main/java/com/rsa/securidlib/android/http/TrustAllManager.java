/*
 * An X509TrustManager whose two check methods have empty bodies and so never throw, and whose
 * getAcceptedIssuers returns null. The owner field holds the HttpConnection given at construction,
 * and no method here reads it.
 */
package com.rsa.securidlib.android.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager
{
	final HttpConnection owner;

	TrustAllManager(HttpConnection owner)
	{
		this.owner=owner;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String auths)
	{
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String auths)
	{
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}
}
