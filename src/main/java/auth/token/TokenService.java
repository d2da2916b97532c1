package auth.token;

import reactive.Observable2;

import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal;

/**
 * Service-level token operations, covering config lookup and removal by key as well as token
 * storage and challenge handling.
 */
public interface TokenService {
   Observable2 requestServiceToken(RequestParamInternal reqParam);
   Observable2 loadServiceConfig(String key);
   void saveServiceToken(RequestParamInternal paramInternal, RequestTokenResponse tokenResponse);
   void removeServiceConfig(String key);
   void clearServiceToken(RequestParamInternal paramInternal);
   Observable2 fetchServiceToken(TokenRequestParams tokenParam);
   void handleServiceChallenge(UrlChallengeParamInternal challenge);
}
