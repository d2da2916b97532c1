package com.pelvaro.auth.exceptions;

import javax.net.ssl.SSLException;

/**
 * Thrown when the client certificate was refused, for example because it has expired. The SSLException found by the network failure analysis is kept beside the cause.
 */
public class ClientCertificateException extends AuthManException {
	private static final long serialVersionUID = 14487798182291L;

	private final SSLException sslException;

	public ClientCertificateException(String message, Throwable cause, SSLException sslException) {
		super(message, cause);
		this.sslException = sslException;
	}
}
