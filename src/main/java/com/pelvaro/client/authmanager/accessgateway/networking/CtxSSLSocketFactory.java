/*
 * Builds TLS socket factories that use only the supplied trust manager, and keeps the most recent
 * one in a static field. The one-argument getter builds a new factory and stores it on every call.
 * The no-argument getter returns whatever was stored last, which stays null until the one-argument
 * getter has run at least once.
 */
package com.pelvaro.client.authmanager.accessgateway.networking;

import com.pelvaro.client.certificatehandling.AcceptUserSelectedCertsTrustManager;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class CtxSSLSocketFactory {
	
	private static SSLSocketFactory m_sslSocketFactory = null;
	
	/**
	 * Creates a SSLSocketFactory with the custom trustManager
	 * 
	 * @param trustManager - Trust manager that accepts user-selected certificates
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 */
	private static void instantiate(AcceptUserSelectedCertsTrustManager trustManager) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
			
		TrustManager[] mytm = new TrustManager[]{trustManager};
		
		SSLContext ctxWithCustomTrustManager = SSLContext.getInstance("TLS");
		// Null key managers and null randomness let SSLContext fall back to the provider defaults,
		// so only the trust side is customized.
		ctxWithCustomTrustManager.init(null, mytm, null);
		m_sslSocketFactory = ctxWithCustomTrustManager.getSocketFactory();
	}
	
	/**
	 * The constructor is private, so all access goes through the static getters.
	 */
	private CtxSSLSocketFactory() {}
	
	public static SSLSocketFactory getSSLSocketFactory(AcceptUserSelectedCertsTrustManager trustManager) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		instantiate(trustManager);
		return m_sslSocketFactory;
	}
	
	public static SSLSocketFactory getSSLSocketFactory() {
		return m_sslSocketFactory;
	}

	

}
