package com.pelvaro.client.httputilities;

import com.pelvaro.auth.ServerCertValidator;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class NullServerCertValidator implements ServerCertValidator {

	@Override
	public void validate(String theServerHost, int theServerPort,
			X509Certificate[] theChain, String theAuthType)
			throws CertificateException {

	}

	@Override
	public void validate(String serverHost, X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {

	}

}
