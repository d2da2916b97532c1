/*
 * Contract for service tokens: request, save and clear a token by request parameters, load or
 * remove a service config by string key, fetch a token as an AuthChallenge from token parameters,
 * and handle a URL challenge. Lookups return RxJava Observables, while saving, clearing, removing
 * and challenge handling return nothing.
 */
package auth.token;

import io.reactivex.Observable;

import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal;

public interface TokenService {
   Observable<Result<RequestTokenResponse>> requestServiceToken(RequestParamInternal reqParam);
   Observable<AuthChallenge> loadServiceConfig(String key);
   void saveServiceToken(RequestParamInternal paramInternal, RequestTokenResponse tokenResponse);
   void removeServiceConfig(String key);
   void clearServiceToken(RequestParamInternal paramInternal);
   Observable<AuthChallenge> fetchServiceToken(TokenRequestParams tokenParam);
   void handleServiceChallenge(UrlChallengeParamInternal challenge);
}
