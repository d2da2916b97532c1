package com.pelvaro.auth.exceptions;

/**
 * Thrown when the user cancelled a logon prompt.
 */
public class CancelledByUserException extends AuthManException {
	private static final long serialVersionUID = 17423148456320734L;

	public CancelledByUserException(String message) {
		super(message);
	}
}
