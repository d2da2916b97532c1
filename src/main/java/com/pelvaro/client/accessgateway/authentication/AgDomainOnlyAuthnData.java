/*
 * Builds the form-encoded login body carrying user name, password and domain for one of three
 * gateway layouts chosen by an integer. The constructor URL-encodes each value once as UTF-8, and
 * getHttpLoginString then sizes a char array to the exact total length and fills it piece by
 * piece, so the whole body never exists as a single String.
 */
package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * AgDomainOnlyAuthnData implements domain only HTTP Post Login authentication String
 * for any Access Gateway
 */
public class AgDomainOnlyAuthnData extends AgAuthnData {
	private String m_userName;
	private String m_password;
	private String m_domain;

	/**
	 * The password array is turned into a String to encode it; spaces become '+' and reserved
	 * characters become %XX sequences, so the lengths summed later are those of the encoded text.
	 */
	public AgDomainOnlyAuthnData( String userName, char[] password, String domain) {
		try{
			m_userName = URLEncoder.encode(userName,"UTF-8");
			m_password = URLEncoder.encode(new String(password),"UTF-8");
			m_domain = URLEncoder.encode(domain,"UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// ShouldNeverHappen
			// just go with what we have...
			e.printStackTrace();
		}
	}
	
	@Override
	public char[] getHttpLoginString(int agType) {
		char[] httpLoginString = null;
		int pos = 0;
		// Cases 0, 1 and 2 are the Enterprise, Advanced and Standard layouts; any other value
		// falls through to default and the method returns null.
		switch (agType) {
			// =========================
			// Enterprise AG
			// =========================
			case 0:
				// The Enterprise layout does not send the domain.
				httpLoginString = 
			    	new char[  
			    	        "LoginType=Explicit&username=".length()
			    	    	+	m_userName.length()
			    	    	+ 	"&password=".length()
				    		+	m_password.length()
    			    		+   "&bgLogin=Log+On".length()
				    		];
				// pos carries the write offset returned by each strCopy call, so each piece starts
				// where the previous one ended and the last piece ends at the array length.
				pos = AccessGatewaySupport.strCopy( httpLoginString, "LoginType=Explicit&username=", pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_userName, pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, "&password=", pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_password, pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, "&bgLogin=Log+On", pos);
				break;
	
			// =========================
			// Advanced AG
			// =========================
			case 1:
				// The leading '&' lets AgAeLoginStringBuilder append this body directly after its
				// __EVENTVALIDATION field; %24 is an encoded '$'.
				httpLoginString = 
					new char[
			    	    	        "&ctl07%24PRIMARY_USERNAME=".length()
			    		    	+	m_userName.length()
			    		    	+ 	"&ctl07%24PRIMARY_PASSWORD=".length()
					    		+	m_password.length()
			    		    	+ 	"&ctl07%24PRIMARY_DOMAIN=".length()
	    			    		+   m_domain.length()
					    		];
				pos = AccessGatewaySupport.strCopy( httpLoginString, "&ctl07%24PRIMARY_USERNAME=", pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_userName, pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, "&ctl07%24PRIMARY_PASSWORD=", pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_password, pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, "&ctl07%24PRIMARY_DOMAIN=", pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_domain, pos);
				break;
	
			// =========================
			// Standard AG
			// =========================
			case 2:
				// For user "bob" and password "a b" the result is "login=bob&passwd=a+b", which is
				// 6+3+8+3 = 20 chars.
				httpLoginString = 
				new char[  
				    	        "login=".length()
				    	    	+	m_userName.length()
				    	    	+ 	"&passwd=".length()
					    		+	m_password.length()
					    		];
				pos = AccessGatewaySupport.strCopy( httpLoginString, "login=", pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_userName, pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, "&passwd=", pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_password, pos);
				break;
			default:
		}
		
		return httpLoginString;
	}
}
