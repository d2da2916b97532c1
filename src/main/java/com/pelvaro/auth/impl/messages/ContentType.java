package com.pelvaro.auth.impl.messages;

/**
 * Constants for the different content types sent over HTTPS.
 */
public class ContentType 
{
   /**
    * Content type for username/password.
    */
   public static final String X_WWW_FORM_URLENCODED	= "application/x-www-form-urlencoded";
}
