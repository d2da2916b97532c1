package com.pelvaro.auth.exceptions;

/**
 * Thrown when the server denied access to the requested resource.
 */
public class AccessDeniedException extends AuthManException {
	private static final long serialVersionUID = 3354040846304852272L;

	public AccessDeniedException(String message) {
		super(message);
	}
}
