package com.pelvaro.auth.exceptions;

/**
 * Thrown when a temporary failure that may succeed when retried.
 */
public class TemporaryFailureException extends AuthManException {
	private static final long serialVersionUID = 1450595909018052321L;

	public TemporaryFailureException(String message) {
		super(message);
	}
}
