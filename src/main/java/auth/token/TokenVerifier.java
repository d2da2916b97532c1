/*
 * Contract for fetching a token from a Retrofit response, optionally with a state id, checking a
 * token or credentials against a response URL, and saving a token.
 */
package auth.token;

import io.reactivex.Observable;

import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import java.io.IOException;

import retrofit2.Response;

public interface TokenVerifier {
   Observable fetchToken(RequestParamInternal reqParam, Response source);
   boolean verifyToken(RequestTokenResponse tokenResponse, String responseUrl) throws IOException;
   Observable fetchTokenWithState(RequestParamInternal reqParam, Response source, String stateId);
   /**
    * Both check methods return a boolean and may throw IOException.
    */
   boolean verifyCredentials(String responseUrl, String cert) throws IOException;
   void saveToken(RequestParamInternal reqParam, RequestTokenResponse tokenResponse);
}
