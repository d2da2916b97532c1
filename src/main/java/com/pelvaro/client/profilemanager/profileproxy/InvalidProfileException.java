/*
 * Checked exception that carries its reason in the public m_reason field; no message is passed to
 * Exception, so getMessage returns null.
 */
package com.pelvaro.client.profilemanager.profileproxy;

public class InvalidProfileException  extends Exception {
	private static final long serialVersionUID = 1L;
	public String m_reason;
	public InvalidProfileException(String reason) {
		m_reason = reason;
	}
}
