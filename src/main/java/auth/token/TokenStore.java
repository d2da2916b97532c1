package auth.token;

import reactive.Observable2;

import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal;

/**
 * Token storage contract; all reads return reactive streams, while writes and clears are
 * synchronous.
 */
public interface TokenStore {
   Observable2 requestToken(RequestParamInternal reqParam);
   Observable2 loadConfig(String key);
   void saveToken(RequestParamInternal paramInternal, RequestTokenResponse tokenResponse);
   void clearToken(RequestParamInternal paramInternal);
   void handleChallenge(UrlChallengeParamInternal challenge);
}
