package com.pelvaro.auth.exceptions;

/**
 * Thrown when the server broke the authentication protocol.
 */
public class ProtocolException extends AuthManException {
	private static final long serialVersionUID = 4086356216996908941L;

	public ProtocolException(String message) {
		super(message);
	}
}
