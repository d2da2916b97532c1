package com.pelvaro.auth.exceptions;

/**
 * Thrown when the operation was cancelled programmatically.
 */
public class OperationAbortedException extends AuthManException {
	private static final long serialVersionUID = 465726286111575924L;

	public OperationAbortedException(String message) {
		super(message);
	}
}
