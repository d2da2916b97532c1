package auth.token;

import reactive.Observable2;

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import retrofit2.Response;

/**
 * OIDC-specific token source; fetching needs the discovered OIDC configuration.
 */
public interface OidcTokenSource {
   Observable2 requestOidcToken(RequestParamInternal reqParam);
   void storeOidcToken(RequestParamInternal paramInternal, RequestTokenResponse tokenResponse);
   Observable2 fetchOidcToken(RequestParamInternal reqParam, Response source, OIDCConfiguration oidcConfiguration);
}
