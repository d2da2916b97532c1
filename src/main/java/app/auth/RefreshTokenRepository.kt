/*
 * Builds an access-token stream that reads tokens from the database and falls back to IPC when the
 * database has no data. It refreshes over the network when the access token is invalid. When IPC
 * or the refresh reports no data, it fetches new tokens over the network. The caller's params
 * object is mutated along the way to carry the loaded tokens into the refresh call.
 */
package app.auth

import logging.Logger2
import app.tokenstore.TokenDataSource
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

class RefreshTokenRepository : AMLKoinComponent {
    private val tag = "RefreshTokenRepository"

    private val logger by inject<Logger2>()
    private val networkDataSource by inject<TokenDataSource>(named("oAuthTokenNetworkDataSourceName"))
    private val dbDataSource by inject<TokenDataSource>(named("oAuthTokenDbDataSourceName"))
    private val ipcDataSource by inject<TokenDataSource>(named("oAuthTokenIPCDataSourceName"))
    private val clientDependency by inject<IAMLClientDependency>(named("amlClientDependencyWrapper"))

    fun getAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
        // Handle the NoDataError from DB and IPC data sources but propagate any other error from DB data source.
        // Try getting oauth token from DB first and get it from IPC if the DB has no data
        logger.debug(tag, "!@ getAccessToken...")
        // This flag is captured by the chain. It is written in doOnNext and read in the following
        // flatMap for the same emission.
        var accessTokenStatus = false
        return dbDataSource.loadToken(tokenEndpointRefreshQueryParams)
            .onErrorResumeNext { it: Throwable ->
                if (it !is NoDataError) {
                    logger.debug(tag, "!@ Error from db while getting access token")
                    return@onErrorResumeNext Observable.error(it)
                }
                // Only reached on NoDataError from the database. An IPC error then goes to the
                // second onErrorResumeNext.
                ipcDataSource.loadToken(tokenEndpointRefreshQueryParams)
            }.doOnNext {
                // Copies the loaded tokens into the caller's params object, so both the refresh
                // request and the valid-token branch read them from there.
                tokenEndpointRefreshQueryParams.refreshToken = it.refreshToken
                tokenEndpointRefreshQueryParams.accessToken = it.accessToken
                accessTokenStatus = it.isAccessTokenValid
            }.flatMap {
                // For example, a stored token with isAccessTokenValid false triggers refreshToken,
                // and the refreshed accessToken is emitted instead of the stored one.
                if (accessTokenStatus.not()) {
                    logger.debug(tag, "!@ oauth token not valid, refreshing")
                    networkDataSource.refreshToken(tokenEndpointRefreshQueryParams).map { it.accessToken }
                } else {
                    val accessToken = tokenEndpointRefreshQueryParams.accessToken
                    // Logs only the token's length, not its value.
                    logger.debug(tag, "!@ oauth token valid, using it ${accessToken.length}")
                    Observable.just(accessToken)
                }
            }.onErrorResumeNext { it: Throwable ->
                if (it !is NoDataError) {
                    logger.debug(tag, "!@ Error from ipc/refreshing while getting access token")
                    return@onErrorResumeNext Observable.error(it)
                }
                // In Refresh flow, if refresh fails, fetch new tokens.
                networkDataSource.loadToken(tokenEndpointRefreshQueryParams)
                    .flatMap {
                        // Emits only the accessToken field of each freshly loaded token.
                        Observable.just(it.accessToken)
                    }
            }
    }

    fun storeOidcParams(oidcDbParam: OIDCDbDataParams) {
        // Writes only to the database source. Unlike OidcConfigStore.saveOidcParams, it schedules
        // no copy job.
        dbDataSource.saveToken(oidcDbParam)
    }

    fun hasOidcConfig(storeUrl: String): Boolean {
        // Returns true only when a configuration exists for the URL and the database has a token
        // for it. If the configuration is null, the database is not queried.
        return clientDependency.getOIDCConfiguration(storeUrl) != null && dbDataSource.hasTokenForStore(storeUrl)
    }
}
