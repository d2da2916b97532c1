package com.pelvaro.auth.exceptions;

/**
 * Thrown when an internal error occurred in the engine.
 */
public class SystemException extends AuthManException {
	private static final long serialVersionUID = 2264238763487560466L;

	public SystemException(String message) {
		super(message);
	}
}
