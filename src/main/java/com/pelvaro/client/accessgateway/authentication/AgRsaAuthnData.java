/*
 * Builds the form-encoded login body carrying a user name and an RSA SecurID passcode for the
 * three gateway layouts selected by an integer. Both values are URL-encoded as UTF-8 on
 * construction. setTokenCode can later replace the passcode, and setIsUsingSecurIdString picks
 * which Advanced field name carries it, so both must be called before the Advanced body is
 * requested. Each call allocates a char array of the exact summed length and fills it in order.
 */
package com.pelvaro.client.accessgateway.authentication;

import android.util.Log;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * AgRsaAuthnData implements RSA SecurId HTTP Post Login authentication String
 * for any Access Gateway
 */
public class AgRsaAuthnData extends AgAuthnData {
	private String m_rsaUserName;
	private String m_rsaPasscode;
	/**
	 * Defaults to false, which selects the RADIUS_2 field name in the Advanced layout.
	 */
	private boolean m_bUsingSecurIdPasscodeString;

	public AgRsaAuthnData( String rsaUserName, char[] rsaPasscode) {
		try{
			// If encoding throws, the catch resets both fields to empty strings so the length sums
			// in getHttpLoginString do not meet null.
			m_rsaUserName = URLEncoder.encode(rsaUserName,"UTF-8");
			m_rsaPasscode = URLEncoder.encode(new String(rsaPasscode),"UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// ShouldNeverHappen
			m_rsaUserName = "";
			m_rsaPasscode = "";
			e.printStackTrace();
		}
	}
	
	@Override
	public char[] getHttpLoginString(int agType) {
		char[] httpLoginString = null;
		int pos = 0;
		// 0 is Enterprise, 1 Advanced and 2 Standard; other values return null.
		switch (agType) {
			// =========================
			// Enterprise AG
			// =========================
			case 0:
				httpLoginString = 
			    	new char[  
			    	        "LoginType=Explicit&username=".length()
			    	    	+	m_rsaUserName.length()
			    	    	+ 	"&password=".length()
				    		+	m_rsaPasscode.length()
    			    		+   "&bgLogin=Log+On".length()
				    		];
				pos = AccessGatewaySupport.strCopy( httpLoginString, "LoginType=Explicit&username=".toCharArray(), pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_rsaUserName.toCharArray(), pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, "&password=".toCharArray(), pos);
				// pos is the offset returned by each strCopy call, and the pieces written add up
				// to the size allocated above.
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_rsaPasscode, pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, "&bgLogin=Log+On".toCharArray(), pos);
				break;
	
			// =========================
			// Advanced AG
			// =========================
			
			case 1:
				
				// With user "al", passcode "1234" and the flag true, the result is
				// "&ctl07%24PRIMARY_USERNAME=al&ctl07%24SECURID_PASSCODE=1234", which is 26+2+26+4
				// = 58 chars. With the flag false, the second field name is "&ctl07%24RADIUS_2=",
				// giving 26+2+18+4 = 50 chars.
				if(m_bUsingSecurIdPasscodeString) {
					httpLoginString = 
							new char[
					    	    	        "&ctl07%24PRIMARY_USERNAME=".length()
					    		    	+	m_rsaUserName.length()
					    		    	+ 	"&ctl07%24SECURID_PASSCODE=".length()
							    		+	m_rsaPasscode.length()
							    		];
					pos = AccessGatewaySupport.strCopy( httpLoginString, "&ctl07%24PRIMARY_USERNAME=".toCharArray(), pos);
					pos = AccessGatewaySupport.strCopy( httpLoginString, m_rsaUserName.toCharArray(), pos);
					pos = AccessGatewaySupport.strCopy( httpLoginString, "&ctl07%24SECURID_PASSCODE=".toCharArray(), pos);
					pos = AccessGatewaySupport.strCopy( httpLoginString, m_rsaPasscode, pos);
					
				}else{	
						httpLoginString = 
						new char[
				    	    	        "&ctl07%24PRIMARY_USERNAME=".length()
				    		    	+	m_rsaUserName.length()
				    		    	+ 	"&ctl07%24RADIUS_2=".length()
						    		+	m_rsaPasscode.length()
						    		];
						pos = AccessGatewaySupport.strCopy( httpLoginString, "&ctl07%24PRIMARY_USERNAME=".toCharArray(), pos);
						pos = AccessGatewaySupport.strCopy( httpLoginString, m_rsaUserName.toCharArray(), pos);
						pos = AccessGatewaySupport.strCopy( httpLoginString, "&ctl07%24RADIUS_2=".toCharArray(), pos);
						pos = AccessGatewaySupport.strCopy( httpLoginString, m_rsaPasscode, pos);
				}
				break;
	
			// =========================
			// Standard AG
			// =========================
			case 2:
				httpLoginString = 
				new char[  
				    	        "login=".length()
				    	    	+	m_rsaUserName.length()
				    	    	+ 	"&passwd=".length()
					    		+	m_rsaPasscode.length()
					    		];
				pos = AccessGatewaySupport.strCopy( httpLoginString, "login=".toCharArray(), pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_rsaUserName.toCharArray(), pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, "&passwd=".toCharArray(), pos);
				pos = AccessGatewaySupport.strCopy( httpLoginString, m_rsaPasscode, pos);
				break;
			default:
		}
		
		return httpLoginString;
	}
	
	/**
	 * Update the passcode portion of the class (may be a new PIN or an updated token)
	 * @param tokenCode
	 */
	public void setTokenCode(String tokenCode)
	{
		// Replaces the passcode used by later getHttpLoginString calls, such as a new PIN or next
		// tokencode; the value is stored exactly as passed.
		m_rsaPasscode = tokenCode;
	}
	
	/*
	 * Some AG SecurID configs use different SecurID String,
	 * need to know which string to use, here is our flag
	 */
	public void setIsUsingSecurIdString(boolean bUsingString)
	{
		Log.v("setIsUsingSecurIdString", "busing = " + bUsingString);
		// Only the Advanced case of getHttpLoginString reads this flag; the Enterprise and
		// Standard layouts ignore it.
		m_bUsingSecurIdPasscodeString = bUsingString;
	}
}
