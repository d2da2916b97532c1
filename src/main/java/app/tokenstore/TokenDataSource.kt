package app.tokenstore

import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import io.reactivex.Observable

/**
 * One source of a store's OAuth tokens (the token database, trusted apps over IPC, or the token endpoint).
 */
interface TokenDataSource {
    fun get(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken>
    fun refresh(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String>
    fun store(oidcDbParam: OIDCDbDataParams)
    fun has(storeUrl: String): Boolean
    fun delete(storeUrl: String)
}
