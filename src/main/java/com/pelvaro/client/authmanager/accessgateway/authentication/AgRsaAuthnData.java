/*
 * Holds an RSA user name and passcode, URL-encoded with UTF-8 at construction, and turns them into
 * an HTTP form body whose field names depend on an integer gateway type. getHttpLoginString first
 * clears the inherited m_loginStringBuilder and then returns the body as a char array.
 * setTokenCode replaces the passcode before a later call, and setIsUsingSecurIdString chooses
 * which passcode field type 1 uses.
 */
package com.pelvaro.client.authmanager.accessgateway.authentication;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AgRsaAuthnData extends AgAuthnData
{
   private String   m_rsaUserName;
   private String   m_rsaPasscode;
   /**
    * Defaults to false, so type 1 sends the passcode as ctl07%24RADIUS_2 until
    * setIsUsingSecurIdString(true) is called.
    */
   private boolean  m_bUsingSecurIdPasscodeString ;
    
   public AgRsaAuthnData(String inRsaUserName,char[] inRsaPasscode)
   {
      try 
      {
         m_rsaUserName= URLEncoder.encode(inRsaUserName,"UTF-8");
         m_rsaPasscode=URLEncoder.encode(new String(inRsaPasscode),"UTF-8");
      } 
      catch (UnsupportedEncodingException e) 
      {
         // If encoding fails, both fields become empty strings, so the login body still builds but
         // carries empty values.
         m_rsaUserName= "";
         m_rsaPasscode= "";
         e.printStackTrace();
      }
   }
   
   /*
    * This method generates a username password pair, depending on the login page.
    * @see com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthnData#getHttpLoginString(int)
    */
   @Override
   public char[] getHttpLoginString(int agType)
   {

      // The builder is shared across calls, so it must be cleared first; otherwise a second call
      // would append to the previous body.
      m_loginStringBuilder.setLength(0);
      
      switch(agType)
      {
         case 0:
            m_loginStringBuilder.append("LoginType=Explicit&username=").append(m_rsaUserName).append("&password=").append(m_rsaPasscode)
            .append("&bgLogin=Log+On");
            break;
         case 1:
        	 if(m_bUsingSecurIdPasscodeString )
        	 {
               m_loginStringBuilder.append( "&ctl07%24PRIMARY_USERNAME=").append(m_rsaUserName).append("&ctl07%24SECURID_PASSCODE=").append(m_rsaPasscode);
        	 }
        	 else
        	 {
                 m_loginStringBuilder.append("&ctl07%24PRIMARY_USERNAME=").append(m_rsaUserName).append("&ctl07%24RADIUS_2=").append(m_rsaPasscode);
        	 }
               break;
         case 2:
            m_loginStringBuilder.append("login=").append(m_rsaUserName).append("&passwd=").append(m_rsaPasscode);
            break;
         // Any type other than 0, 1 or 2 leaves the builder empty, so an empty array is returned.
         default:
            //do nothing
            break;
      }
      
      return m_loginStringBuilder.toString().toCharArray();
   }
   
   public void setTokenCode(String nextTokencode)
   {
	   // Stored as given, without the URL encoding the constructor applies to its values.
	   m_rsaPasscode = nextTokencode;
   }
   
   public void setIsUsingSecurIdString(boolean bUsingString)
   {
	   Log.v("setIsUsingSecurIdString" ,"busing = " + bUsingString);
	   m_bUsingSecurIdPasscodeString = bUsingString;
   }
}
