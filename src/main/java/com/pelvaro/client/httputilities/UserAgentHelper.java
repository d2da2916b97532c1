/*
 * Process-wide singleton holding the user-agent string: a product token with
 * VERSION.getVersionString(), then the Android release and build display. The string lives in a
 * static field, so whichever build call ran last decides it.
 */
package com.pelvaro.client.httputilities;

import com.pelvaro.client.VERSION;

public class UserAgentHelper
{
	private static String m_userAgent = null;
	private static UserAgentHelper m_instance = null;
	
	private UserAgentHelper()
	{		

	}
	
	private void buildUserAgentString()
	{
		String version = android.os.Build.VERSION.RELEASE;
		String display = android.os.Build.DISPLAY;
		m_userAgent = "CitrixReceiver/" + VERSION.getVersionString()
				+ " Android/" + version + " " + display;
	}
	public String getUserAgentString()
	{
		return m_userAgent;
	}
	
	static public UserAgentHelper instance()
	{		
		// Builds the string only on first creation, so a VpnCapable suffix added earlier by
		// instantiateWithVpnCapablity is kept.
		if (m_instance == null)
		{
			m_instance = new UserAgentHelper();
			m_instance.buildUserAgentString();
		}
		return m_instance;
	}
	
	private void buildVpnCapableUserAgentString()
	{
		buildUserAgentString();
		// The suffix is added only on API level 14 or higher.
		if(android.os.Build.VERSION.SDK_INT>=14)
			m_userAgent+=" VpnCapable";
	}
	
	static public void instantiate()
	{		
		if (m_instance == null)
		{
			m_instance = new UserAgentHelper();
		}
		m_instance.buildUserAgentString();
	}
	
	static public void instantiateWithVpnCapablity()
	{		
		if (m_instance == null)
		{
			m_instance = new UserAgentHelper();
		}
		m_instance.buildVpnCapableUserAgentString();
	}
	
	
}
