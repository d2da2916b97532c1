package app.tokenstore

import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import io.reactivex.Observable

/**
 * One source of a store's OAuth tokens (the token database, trusted apps over IPC, or the token endpoint).
 */
interface TokenDataSource {
    fun loadToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken>
    fun refreshToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken>
    fun saveToken(oidcDbParam: OIDCDbDataParams)
    fun hasTokenForStore(storeUrl: String): Boolean
    fun deleteTokens(storeUrl: String)
}
