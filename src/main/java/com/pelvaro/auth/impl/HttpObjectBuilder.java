package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.ServerCertValidator;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpObjectBuilder {

	/**
	 * Creates a new trust manager for the specified server connection
	 * that delegates server certificate checks to the provided validator.
	 * 
	 * @param serverCertValidator
	 *            app callback for validating server certificates to use for this connection
	 * @param hostname
	 *            hostname of the server to connect to
	 * @param port
	 *            port number of the server to connect to
	 * @return trust manager to use for the connection
	 */
	public static X509TrustManager createTrustManager(final ServerCertValidator serverCertValidator, final String hostname, final int port) {
		// Checks its arguments right away, so a bad hostname, a port of zero or less, or a null
		// validator fails here and not during a TLS handshake.
		if (TextUtils.isEmpty(hostname)) {
			throw new RuntimeException("X509TrustManager.createTrustManager called with empty hostname");
		}
		if (port <= 0) {
			throw new RuntimeException("X509TrustManager.createTrustManager called with invalid port");
		}
		if (serverCertValidator == null) {
			throw new RuntimeException("X509TrustManager.createTrustManager called with null serverCertValidator");
		}
		X509TrustManager trustManager = new X509ExtendedTrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
				// do nothing currently
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// The hostname and port are captured when the manager is built, so each trust
				// manager belongs to one server.
				serverCertValidator.validate(hostname, port, chain, authType);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// Returns null, not an empty array, so no list of accepted issuers is offered.
				return null;
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
				// The socket variant does not pass the port; the validator gets the socket in its
				// place.
				serverCertValidator.validate(hostname, chain, authType, socket);
			}

			// The JDK also asks with the socket on the client side and with an SSLEngine: those forms
			// check as the plain ones do.
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { }

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
			        throws CertificateException {
			    serverCertValidator.validate(hostname, port, chain, authType);
			}
		};
		return trustManager;
	}
}
