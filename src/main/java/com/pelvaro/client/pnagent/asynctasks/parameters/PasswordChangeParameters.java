package com.pelvaro.client.pnagent.asynctasks.parameters;

/**
 * Describes required parameters for the PasswordChangeTask class.
 */
public class PasswordChangeParameters {

	public char[] m_oldPassword; ///< Old password
	public char[] m_newPassword; ///< New password

	public PasswordChangeParameters(char[] oldPassword, char[] newPassword) {
		// Both arrays are cloned, so the caller may clear its own copies afterwards. A null old
		// password stays null.
		m_oldPassword = oldPassword != null ? oldPassword.clone() : null;
		// Unlike the old password, a null new password throws NullPointerException here.
		m_newPassword = newPassword.clone();
	}
}
