/*
 * Obtains a token from other apps over IPC by asking each trusted package in turn for a token at
 * "v1/oidc" and stopping at the first non-null result. A found token is saved through TokenStore
 * and then emitted. If no package returns one, subscribers get NoDataError. Deleting, existence
 * checks and refreshing are not handled here and throw UnsupportedOperationException.
 */
package app.auth

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCRequestParamInternal
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import app.security2.AppRequestClient
import app.security2.TrustedPackageChecker
import io.reactivex.Observable
import logging.Logger2
import org.koin.core.inject
import app.tokenstore.TokenDataSource
import app.tokenstore.TokenStore

/**
 * Fetches access token from IPC
 */
internal class OIDCPrimaryIPCDataSource : TokenDataSource, AMLKoinComponent {
    private val tag = "OIDCPrimaryIPCDataSource"
    /**
     * This field supplies the list of trusted package names, while ipcFetcher sends the actual
     * token request.
     */
    private val ipcClient: TrustedPackageChecker by inject()
    private val logger: Logger2 by inject()
    private val ipcFetcher: AppRequestClient by inject()
    private val context: Context by inject()
    private val tokenStore: TokenStore by inject()

    override fun deleteTokens(storeUrl: String) {
        throw UnsupportedOperationException()
    }

    override fun hasTokenForStore(storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }

    override fun loadToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        logger.log(tag, "!@ triggering ipc data source...")
        // The package scan runs on subscription, and every subscriber repeats it in full.
        return Observable.create<OAuthToken> { emitter ->
            var oAuthToken: OAuthToken? = null
            val trustedPackages = ipcClient.getTrustedPackages(context)
            // The order of the returned packages decides which app is asked first; an empty list
            // skips the loop and ends in NoDataError.
            for (trustedPackage in trustedPackages) {
                logger.log(tag, "!@ fetching from app $trustedPackage")
                oAuthToken = ipcFetcher.requestToken(
                    OIDCRequestParamInternal(
                        tokenEndpointRefreshQueryParams.userId,
                        tokenEndpointRefreshQueryParams.ctxAuthDomain,
                        tokenEndpointRefreshQueryParams.storeUrl,
                        tokenEndpointRefreshQueryParams.oidcConfiguration.scope,
                        tokenEndpointRefreshQueryParams.oidcConfiguration.athenaClientID
                    ),
                    trustedPackage,
                    "v1/oidc"
                )
                // Breaking here keeps the first token received, so later packages are never
                // contacted.
                if (oAuthToken != null) {
                    break
                }
            }
            if (oAuthToken != null) {

                // The constructor takes store URL before auth domain and client id before scope,
                // which differs from the request order above. If saving throws, Observable.create
                // reports the exception as an error and the token is not emitted.
                saveToken(
                    OIDCDbDataParams(
                        tokenEndpointRefreshQueryParams.userId,
                        tokenEndpointRefreshQueryParams.storeUrl,
                        tokenEndpointRefreshQueryParams.ctxAuthDomain,
                        tokenEndpointRefreshQueryParams.oidcConfiguration.athenaClientID,
                        tokenEndpointRefreshQueryParams.oidcConfiguration.scope,
                        oAuthToken
                    )
                )
                emitter.onNext(oAuthToken)
                emitter.onComplete()
            } else {
                emitter.onError(NoDataError())
            }
        }
    }

    override fun refreshToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        throw UnsupportedOperationException()
    }

    override fun saveToken(oidcDbParam: OIDCDbDataParams) {
        // Saving is delegated entirely to TokenStore.
        tokenStore.saveOidcParams(oidcDbParam)
    }
}
