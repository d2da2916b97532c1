package com.pelvaro.auth.exceptions;

/**
 * Thrown when a caller passed an argument that the engine cannot use.
 */
public class BadArgumentException extends AuthManException {
	private static final long serialVersionUID = 1540409443592158637L;

	public BadArgumentException(String message) {
		super(message);
	}
}
