/*
 * Maps either a response URL with an error reason or a token response to an int status code; both
 * methods may throw IOException.
 */
package auth.token;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import java.io.IOException;

public interface TokenResultCodes {
   int checkStatus(String responseUrl, String errorReason) throws IOException;
   int checkTokenStatus(RequestTokenResponse tokenResponse) throws IOException;
}
