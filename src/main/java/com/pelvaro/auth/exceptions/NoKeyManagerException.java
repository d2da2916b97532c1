package com.pelvaro.auth.exceptions;

/**
 * Thrown when certificate logon was needed but no key manager was available.
 */
public class NoKeyManagerException extends AuthManException {
	private static final long serialVersionUID = 374984731426261049L;

	public NoKeyManagerException(String message) {
		super(message);
	}
}
