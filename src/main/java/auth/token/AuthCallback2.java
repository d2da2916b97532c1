/*
 * Callback that receives the result of an authentication step as a session key, auth type and
 * response URL.
 */
package auth.token;

import sessiontype.AuthType2;

public interface AuthCallback2 {
   void onAuthResult(String sessionKey, AuthType2 authType, String responseUrl);
}
