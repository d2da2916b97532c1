package com.pelvaro.auth.exceptions;

/**
 * Thrown when the credentials offered are of a type that the engine does not support.
 */
public class CredentialTypeNotSupportedException extends AuthManException {
	private static final long serialVersionUID = 4192141154601980198L;

	public CredentialTypeNotSupportedException(String message) {
		super(message);
	}
}
