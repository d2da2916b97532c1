/*
 * Accumulates error text from (buffer, offset, len) slices appended in order and returns all of it
 * joined; nothing in this class clears it.
 */
package com.pelvaro.client.pnagent.contenthandlers;

public class NFuseErrorInformation
{
	private static final int DEFAULT_STRING_ALLOC_SIZE = 64;
	private StringBuilder  m_errorString;

	public NFuseErrorInformation()
	{
		m_errorString = new StringBuilder(DEFAULT_STRING_ALLOC_SIZE);
	}

	public void appendErrorString(char[] buffer, int offset, int len)
	{
		m_errorString.append(buffer, offset, len);
	}
	
	public String getErrorString()
	{
		return m_errorString.toString();
	}
}
