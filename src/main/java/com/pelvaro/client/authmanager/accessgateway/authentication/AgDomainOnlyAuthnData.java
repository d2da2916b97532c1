/*
 * Holds a user's name, password and domain, URL-encoded once at construction, and renders them as
 * a form fragment for one of three login page types. Each call rebuilds the string in the shared
 * builder inherited from AgAuthnData, so calls on one instance must not overlap.
 */
package com.pelvaro.client.authmanager.accessgateway.authentication;

import com.pelvaro.client.gui.ReceiverConfigManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AgDomainOnlyAuthnData extends AgAuthnData
{
	private boolean m_bSmartcard = false;
	
	/**
	 * Only UnsupportedEncodingException is caught; if it occurs, the fields stay null. A null
	 * userName, password or domain makes URLEncoder throw NullPointerException out of the
	 * constructor.
	 */
	public AgDomainOnlyAuthnData(String userName, char[] password, String domain, boolean bSamrtcard)
	{
		try
		{
			this.m_userName = URLEncoder.encode(userName, "UTF-8");	
			this.m_password = URLEncoder.encode(new String(password), "UTF-8");
			this.m_domain = URLEncoder.encode(domain, "UTF-8");
			m_bSmartcard = bSamrtcard;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}			
	}
	
	@Override
	public char[] getHttpLoginString(int agType)
	{
		// Clears the previous result before building. An agType other than 0, 1 or 2 matches no
		// case and returns an empty array.
		m_loginStringBuilder.setLength(0);
		
		switch(agType)
		{
			case 0:
				m_loginStringBuilder.append("LoginType=Explicit&username=")
									.append(this.m_userName)
									.append("&password=")
									.append(this.m_password)
									.append("&bgLogin=Log+On");			
				break;
				
			// Begins with '&' because AgAeLoginStringBuilder appends this right after its
			// hidden-state fields.
			case 1:
			
				//PRIMARY_USERNAME
				m_loginStringBuilder.append("&ctl07%24PRIMARY_USERNAME=")
									.append(this.m_userName);
				
				//PRIMARY_PASSWORD
				m_loginStringBuilder.append("&ctl07%24PRIMARY_PASSWORD=")
									.append(this.m_password);
				
				//PRIMARY_DOMAIN
				m_loginStringBuilder.append("&ctl07%24PRIMARY_DOMAIN=")
									.append(this.m_domain);
				break;
			
			case 2:
				 String userName = this.m_userName;
					
				//if there was no '@' in the username, and multi-domain is enabled, we need to prepend the domain to the username
				if (ReceiverConfigManager.getConfig().GetMultiDomain())
				{
					if (!userName.contains("@"))
					{
						 userName = this.m_domain.concat("\\").concat(this.m_userName);
					}
				}
				
				m_loginStringBuilder.append("login=").append(userName)
				.append("&passwd=").append(this.m_password);
				break;
		}
		
		return m_loginStringBuilder.toString().toCharArray();
	}
	
	private String m_userName;
	private String m_password;
	private String m_domain;
}
