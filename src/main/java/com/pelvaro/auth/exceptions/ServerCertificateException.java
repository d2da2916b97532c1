package com.pelvaro.auth.exceptions;

import java.security.cert.CertificateException;

/**
 * Thrown when the server's certificate chain was rejected. The CertificateException found by the network failure analysis is kept beside the cause.
 */
public class ServerCertificateException extends AuthManException {
	private static final long serialVersionUID = 25141761952574L;

	private final CertificateException certificateException;

	public ServerCertificateException(String message, Throwable cause, CertificateException certificateException) {
		super(message, cause);
		this.certificateException = certificateException;
	}
}
