package com.pelvaro.auth.exceptions;

import javax.net.ssl.SSLException;

/**
 * Thrown when the TLS handshake or connection failed for another reason. The SSLException found by the network failure analysis is kept beside the cause.
 */
public class SSLFailureException extends AuthManException {
	private static final long serialVersionUID = 15811425780856L;

	private final SSLException sslException;

	public SSLFailureException(String message, Throwable cause, SSLException sslException) {
		super(message, cause);
		this.sslException = sslException;
	}
}
