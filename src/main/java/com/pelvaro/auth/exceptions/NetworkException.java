package com.pelvaro.auth.exceptions;

/**
 * Thrown when the server could not be reached, or the connection failed while talking to it.
 */
public class NetworkException extends AuthManException {
	private static final long serialVersionUID = 2915062434758131307L;

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
