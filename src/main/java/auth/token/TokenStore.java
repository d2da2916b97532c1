/*
 * Smaller token contract with request, save, clear and URL challenge handling, plus a config
 * lookup by key that emits an AuthChallenge; unlike TokenService it has no fetch or config
 * removal.
 */
package auth.token;

import io.reactivex.Observable;

import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal;

public interface TokenStore {
   Observable<Result<RequestTokenResponse>> requestToken(RequestParamInternal reqParam);
   Observable<AuthChallenge> loadConfig(String key);
   void saveToken(RequestParamInternal paramInternal, RequestTokenResponse tokenResponse);
   void clearToken(RequestParamInternal paramInternal);
   void handleChallenge(UrlChallengeParamInternal challenge);
}
