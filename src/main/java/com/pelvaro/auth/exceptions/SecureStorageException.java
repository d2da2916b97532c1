package com.pelvaro.auth.exceptions;

/**
 * Thrown when the host's secure storage could not load or save the engine's state.
 */
public class SecureStorageException extends AuthManException {
	private static final long serialVersionUID = 6072415372309818223L;

	public SecureStorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
