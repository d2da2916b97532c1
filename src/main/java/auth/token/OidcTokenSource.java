/*
 * Contract for requesting, storing and fetching OIDC tokens; both retrieval methods return RxJava
 * Observables that emit a Result wrapping the token response.
 */
package auth.token;

import io.reactivex.Observable;

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import retrofit2.Response;

public interface OidcTokenSource {
   Observable<Result<RequestTokenResponse>> requestOidcToken(RequestParamInternal reqParam);
   void storeOidcToken(RequestParamInternal paramInternal, RequestTokenResponse tokenResponse);
   /**
    * Unlike requestOidcToken, this also takes the raw Retrofit response and the OIDC
    * configuration.
    */
   Observable<Result<RequestTokenResponse>> fetchOidcToken(RequestParamInternal reqParam, Response source, OIDCConfiguration oidcConfiguration);
}
