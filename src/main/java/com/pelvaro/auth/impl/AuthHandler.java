/*
 * Declares one authentication step that checks a user name and password against a gateway URL and
 * reports the outcome as an AuthResult2.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

public interface AuthHandler
{
    /**
     * The fields are package-private, so only classes in this package read the outcome. The no-arg
     * constructor leaves success false and message null.
     */
    public static class AuthResult2
   {
       boolean success;
       String message;
       
       public AuthResult2() {
       }
       
       public AuthResult2(boolean success, String message) {
           this.success = success;
           this.message = message;
       }
   }
   
    AuthResult2 authenticate(AMUrl gatewayUrl, String userName, String password) throws AuthManException;
}
