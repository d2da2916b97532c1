/*
 * Serves primary-slot tokens through a TokenService looked up in the root Koin scope under the
 * primary database name, and uses that service both to request tokens and to clear them. On save,
 * it marks the parameters as the PRIMARY slot, then passes them to the base class and then to the
 * AppRequestClient.
 */
package auth.datasource

import io.reactivex.Observable
import app.security2.AppRequestClient
import auth.token.TokenService
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import org.koin.core.qualifier.named
import sessiontype.SlotType

class PrimaryTokenGateway : TokenRepositoryProxy() {
    /**
     * Lazy, so Koin must have an AppRequestClient registered before the first saveToken call, not
     * when the gateway is built.
     */
    private val store by lazy {
        getKoin().rootScope.get<AppRequestClient>()
    }

    private val dataSource: TokenService by lazy  {
        getKoin().rootScope.get<TokenService>(named("primaryDbDataSourceName"))
    }

    override fun requestToken(requestParamInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return dataSource.requestServiceToken(requestParamInternal)
    }

    override fun saveToken(
        requestParamInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        // Set before both saves so the base class and the store each see the PRIMARY slot; this
        // changes the caller's parameter object in place.
        requestParamInternal.tokenType = SlotType.PRIMARY
        super.saveToken(requestParamInternal, requestTokenResponse)
        store.storeToken(requestParamInternal, requestTokenResponse)
    }

    override fun clearToken(requestParamInternal: RequestParamInternal) {
        dataSource.clearServiceToken(requestParamInternal)
    }
}
