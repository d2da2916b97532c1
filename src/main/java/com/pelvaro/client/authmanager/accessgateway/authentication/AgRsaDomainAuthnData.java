/*
 * Holds a user name, domain, RSA passcode and a second password, each URL-encoded with UTF-8, and
 * builds an HTTP form body from them for gateway type 0, 1 or 2 in the inherited
 * m_loginStringBuilder. setTokenCode replaces the passcode before a rebuild.
 * swapPrimaryAndSecondaryFields exchanges the passcode and the password, so on the next
 * getHttpLoginString call each lands in the other's form field.
 */
package com.pelvaro.client.authmanager.accessgateway.authentication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AgRsaDomainAuthnData extends AgAuthnData
{
   private String m_rsaPasscode;
   private String m_userName;
   private String m_domain;
   private String m_password;
   
   public AgRsaDomainAuthnData(String userName, char[] rsaPasscode, char[] password, String domain)
   {
      try 
      {
         m_domain        =URLEncoder.encode(domain, "UTF-8");
         m_userName      =URLEncoder.encode(userName,"UTF-8");
         m_rsaPasscode   =URLEncoder.encode(new String(rsaPasscode),"UTF-8");
         m_password      =URLEncoder.encode(new String(password),"UTF-8");
      } 
      catch (UnsupportedEncodingException e) 
      {
         // If encoding fails, all four fields fall back to empty strings and the body is still
         // built from them.
         m_domain        = "";
         m_userName      = "";
         m_rsaPasscode   = "";
         m_password      = "";
         e.printStackTrace();
      }
   
   }
   
   @Override
   public char[] getHttpLoginString(int agType)
   {
      // Clearing the shared builder keeps an earlier call's body from being prefixed to this one.
      m_loginStringBuilder.setLength(0);
  
      switch(agType)
      {
      case 0:
         m_loginStringBuilder.append("LoginType=Explicit&username=").append(m_userName)
         .append("&password=").append(m_rsaPasscode).append("&secondary_password=")
         .append(m_password)
         .append("&bgLogin=Log+On");
         break;
      case 1:
         // Type 1 is the only type that includes the domain, and it sends the passcode twice,
         // under both RADIUS_2 and SECURID_PASSCODE.
         m_loginStringBuilder.append("&ctl07%24PRIMARY_USERNAME=").append(m_userName)
         .append("&ctl07%24PRIMARY_PASSWORD=").append(m_password)
         .append("&ctl07%24PRIMARY_DOMAIN=").append(m_domain)
         .append("&ctl07%24RADIUS_2=").append(m_rsaPasscode).append("&ctl07%24SECURID_PASSCODE=").append(m_rsaPasscode);
         break;
      case 2:
         m_loginStringBuilder.append("login=").append(m_userName).append("&passwd=").append(m_rsaPasscode).append("&passwd1=").append(m_password);
         break;
      // Unknown types leave the builder empty, so an empty array is returned.
      default:
         //do nothing
         break;
      }
      return m_loginStringBuilder.toString().toCharArray();
   }
   
   public void setTokenCode(String nextTokencode)
   {
      // Stored unencoded, unlike the constructor's values.
      m_rsaPasscode = nextTokencode;
   }
   
   public void swapPrimaryAndSecondaryFields()
   {
      // After a swap, type 0 for example puts the password after password= and the passcode after
      // secondary_password=.
      String temp=m_rsaPasscode;
      m_rsaPasscode=m_password;
      m_password=temp;
   }
}
