/*
 * Implements CertificateValidator with both checks empty, so neither method ever throws
 * CertificateException, whatever host, port, chain, auth type or socket it is given.
 */
package com.pelvaro.client.httputilities;

import citrix.auth.api.CertificateValidator;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class NullServerCertValidator implements CertificateValidator {

	@Override
	public void checkServerCertificate(String theServerHost, int theServerPort,
			X509Certificate[] theChain, String theAuthType)
			throws CertificateException {

	}

	@Override
	public void checkSocketCertificate(String serverHost, X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {

	}

}
