package auth.token;

import reactive.Observable2;

import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import java.io.IOException;

import retrofit2.Response;

/**
 * Fetches and checks tokens; the verify methods may throw IOException when the check needs I/O.
 */
public interface TokenVerifier {
   Observable2 fetchToken(RequestParamInternal reqParam, Response source);
   boolean verifyToken(RequestTokenResponse tokenResponse, String responseUrl) throws IOException;
   Observable2 fetchTokenWithState(RequestParamInternal reqParam, Response source, String stateId);
   boolean verifyCredentials(String responseUrl, String cert) throws IOException;
}
