/*
 * Stores a user name, RSA passcode, domain password and domain, each URL-encoded as UTF-8 when the
 * object is built, and turns them into a form-style POST body for one of three gateway types.
 * getHttpLoginString picks a template by gateway type and sizes a char array to the exact sum of
 * its literal and field lengths. It then fills the array left to right with
 * AccessGatewaySupport.strCopy, passing the write position from one call to the next. setTokenCode
 * and swapPrimaryAndSecondaryFields change the stored passcode and password, so they affect only
 * strings built after they are called.
 */
package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.accessgateway.AccessGatewaySupport;

/**
 * Holds URL-encoded user name, RSA passcode, password and domain for gateway authentication.
 */
public class AgRsaDomainAuthnData extends AgAuthnData 
{
   private String m_userName;
   private String m_rsaPasscode;
   private String m_password;
   private String m_domain;

   /**
    * The char arrays are turned into Strings before encoding and are not cleared here. If the
    * encoder rejects the charset, every field becomes an empty string, so later login strings hold
    * only the literal keys.
    */
   public AgRsaDomainAuthnData(
   String userName,
   char[] userPasscode,
   char[] domainPassword, 
   String domain)
   {
      try {
          // Encoding keeps reserved characters such as & and = from breaking the key=value pairs;
          // for example the domain "my corp" is stored as "my+corp", and that encoded length is
          // what the size sums below use.
          m_domain = java.net.URLEncoder.encode(domain, "UTF-8");
          
          m_userName = java.net.URLEncoder.encode(userName, "UTF-8");
          m_rsaPasscode = java.net.URLEncoder.encode(new String(userPasscode), "UTF-8");
          m_password = java.net.URLEncoder.encode(new String(domainPassword), "UTF-8");
      }
      catch (java.io.UnsupportedEncodingException e) {
          m_domain = "";
          m_userName = "";
          m_rsaPasscode = "";
          m_password = "";
          e.printStackTrace();
      }
   }

   /** 
    * This routine returns the POST string needed for this particular type of credentials
    * authentication.
    * Operates only for certain Gateway types, depending on the type of credentials used.
    * For other types, will return null.
    *
    * @param agType  the type of gateway being used. 
    * Can be used to choose which (of potentially many) authentication POST strings to use 
    * 
    * @return POST string for HTTP authentication requests, or null if the credentials type 
    * is not applicable for the passed in gateway type.
    */  
   @Override
   public char[] getHttpLoginString(int agType)
   {
      // Stays null for any gateway type other than 0, 1 or 2, and that null is what the default
      // branch returns.
      char[] httpLoginString = null;
      // Write index into httpLoginString; each strCopy result is passed in as the start of the
      // next copy, so the pieces land in the order they are copied.
      int destPos = 0;

      switch (agType)
      {
      // The array length must equal the total of all copied pieces, so a field added to a template
      // needs its length added to the size as well.
      case 0:
         // use template => LoginType=Explicit&username=name&password=rsa&secondary_password=password&bgLogin=Log+On
         httpLoginString =
            new char[ "LoginType=Explicit&username=".length() +
                      m_userName.length() + 
                      "&password=".length() +
                      m_rsaPasscode.length() +
                      "&secondary_password=".length() +
                      m_password.length() +
                      "&bgLogin=Log+On".length() ];
         // Make the gateway specific string.
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "LoginType=Explicit&username=", destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_userName.toCharArray(),          destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&password=",                  destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode,            destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&secondary_password=",        destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_password,             destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&bgLogin=Log+On", destPos);
         break;
          
      // Type 1 sends the RSA passcode twice under two keys, so its length is counted twice in the
      // size.
      case 1:
         // use template => &ctl07%24PRIMARY_USERNAME=name&ctl07%24PRIMARY_PASSWORD=password&ctl07%24PRIMARY_DOMAIN=domain&ctl07%24RADIUS_2=rsa&ctl07%24SECURID_PASSCODE=rsa
         httpLoginString =
            new char[ "&ctl07%24PRIMARY_USERNAME=".length() +
                      m_userName.length() + 
                      "&ctl07%24PRIMARY_PASSWORD=".length() +
                      m_password.length() +      
                      "&ctl07%24PRIMARY_DOMAIN=".length() +
                      m_domain.length() + 
                      "&ctl07%24RADIUS_2=".length() +
                      m_rsaPasscode.length() +    
                      "&ctl07%24SECURID_PASSCODE=".length() +
                      m_rsaPasscode.length() ];
         // Make the gateway specific string.
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_USERNAME=", destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_userName,          destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_PASSWORD=",   destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_password,            destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24PRIMARY_DOMAIN=",   destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_domain,          destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24RADIUS_2=",         destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode,         destPos);  
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&ctl07%24SECURID_PASSCODE=", destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode,         destPos);  
         break;
                 
      // The size adds password before passcode while the copies write the passcode first; the
      // total is the same. With user "bob", passcode "123456" and password "pw" the result is
      // "login=bob&passwd=123456&passwd1=pw", 6+3+8+6+9+2 = 34 chars.
      case 2:
         // use template => login=username&passwd=passcode&passwd1=password
         httpLoginString =
         new char[ "login=".length() +
                  m_userName.length() +    
                  "&passwd=".length() +
                  m_password.length() +
                  "&passwd1=".length() +
                  m_rsaPasscode.length() ];
         // Make the gateway specific string.                        
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "login=",   destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_userName,          destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&passwd=", destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_rsaPasscode,          destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, "&passwd1=",    destPos);
         destPos = AccessGatewaySupport.strCopy(httpLoginString, m_password,       destPos);
         break;

         default:
            break;
      }
        
      return httpLoginString;
   }
   
   /**
    * Replaces the passcode used in later login strings; the value is stored as given, without the
    * URL encoding the constructor applies.
    */
   public void setTokenCode(String nextTokenCode)
   {
      m_rsaPasscode = nextTokenCode;  
   }
   
   /**
    * Exchanges passcode and password, so each template puts the password where the passcode went
    * and the reverse; calling it twice restores the original order.
    */
   public void swapPrimaryAndSecondaryFields() {
       String temp = m_rsaPasscode;
       m_rsaPasscode = m_password;
       m_password = temp;
   }
}
