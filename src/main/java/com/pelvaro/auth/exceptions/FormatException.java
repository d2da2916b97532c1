package com.pelvaro.auth.exceptions;

/**
 * Thrown when a server response or stored value could not be parsed.
 */
public class FormatException extends AuthManException {
	private static final long serialVersionUID = 2000473157441386660L;

	public FormatException(String message) {
		super(message);
	}
}
