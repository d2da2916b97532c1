package com.pelvaro.auth.exceptions;

/**
 * Thrown when user interaction was needed but the request flags disallowed it.
 */
public class InteractionNotAllowedException extends AuthManException {
	private static final long serialVersionUID = 2175574541200380408L;

	public InteractionNotAllowedException(String message) {
		super(message);
	}
}
