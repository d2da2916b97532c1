/*
 * Checks server certificate chains against the platform's default trust store through one lazily
 * created shared instance, with both validate overloads handing only the chain and auth type to
 * the standard trust manager built at construction.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.ServerCertValidator;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides an implementation of ServerCertValidator that completely delegates
 * to the platform standard implementation.  This is the default behaviour
 * when a client app provided no override validation callback.
 *
 */
public class DefaultSystemServerCertValidator implements ServerCertValidator {
	private static DefaultSystemServerCertValidator s_instance = null;
	private X509TrustManager m_standardTrustManager = null;
	private DefaultSystemServerCertValidator() {
		// A null KeyStore makes init fall back to the platform's default trusted certificates.
		KeyStore keyStore = null;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore);
			// Only the first trust manager is used, and the cast expects it to be an
			// X509TrustManager.
			m_standardTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
		} catch (Exception e) {
			e.printStackTrace();
			Utils.amLog("DefaultServerCertValidator failed with exception %s" ,e.getMessage());
			// Setup failures are logged and rethrown unchecked, so getInstance throws and
			// s_instance stays null.
			throw new RuntimeException(e);
		}
		
	}
	/**
	 * Synchronized so concurrent first calls build only one instance.
	 */
	public static synchronized DefaultSystemServerCertValidator getInstance() {
		if (s_instance == null) {
			s_instance = new DefaultSystemServerCertValidator();
		}
		
		return s_instance;
	}
	public void validate(String hostname, int port, X509Certificate[] certChain, String authType)  throws CertificateException {
		// Hostname and port are not passed on; a rejected chain surfaces as CertificateException.
		m_standardTrustManager.checkServerTrusted(certChain, authType);
	}
	public void validate(String hostname, X509Certificate[] certChain, String authType, Socket socket) throws CertificateException {
		m_standardTrustManager.checkServerTrusted(certChain, authType);
	}
}
