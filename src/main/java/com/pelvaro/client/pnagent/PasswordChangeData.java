/*
 * Holds a user name, domain, and old and new passwords for a password change; both char arrays are
 * cloned, so later edits to the caller's arrays leave these unchanged.
 */
package com.pelvaro.client.pnagent;

public class PasswordChangeData
{
	public String				m_userName;
	public String				m_domain;
	public char[] m_oldPassword;
	public char[] m_newPassword;

	public PasswordChangeData(String userName, String domain, char[] oldPassword, char[] newPassword)
	{
		m_userName = userName;
		m_domain = domain;
		m_oldPassword = oldPassword.clone();
		m_newPassword = newPassword.clone();
	}

}
