package com.pelvaro.auth.exceptions;

/**
 * Thrown when the gateway or store session has expired.
 */
public class SessionExpiredException extends AuthManException {
	private static final long serialVersionUID = 757999250649525931L;

	public SessionExpiredException(String message) {
		super(message);
	}
}
