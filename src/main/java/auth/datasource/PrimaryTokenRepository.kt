/*
 * Supplies primary-slot tokens through a chain of sources tried in order: the primary database
 * service, then the IPC verifier, then either an OIDC refresh or the Athena verifier. Which of the
 * last two runs depends on whether an OIDC configuration is given. Each collaborator is resolved
 * lazily from the root Koin scope by qualifier name. fetchOidcToken enters the chain at
 * fetchPrimaryThenFallback, and each step hands over to the next through onErrorResumeNext. Items
 * travel as Observable<Any> until the final cast. In the OIDC branch, an empty access-token string
 * means the refresh failed and sends control to Athena.
 */
package auth.datasource

import io.reactivex.Observable
import app.auth.OidcDiscoveryClient as DiscoveryClient
import app.auth.RefreshTokenRepository
import auth.token.OidcTokenSource
import auth.token.TokenService
import auth.token.TokenStore
import auth.token.TokenVerifier
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import logging.Logger2
import org.koin.core.qualifier.named
import retrofit2.Response

class PrimaryTokenRepository : AMLKoinComponent, OidcTokenSource {
    private val tag = "PrimaryTokenRepository"

    private val logger by lazy {
        getKoin().rootScope.get<Logger2>()
    }

    private val oidcRefresher by lazy {
        getKoin().rootScope.get<RefreshTokenRepository>()
    }

    private val primaryDataSource: TokenService by lazy {
        getKoin().rootScope.get<TokenService>(named("primaryDbDataSourceName"))
    }

    private val oidcNetworkDataSource: TokenVerifier by lazy {
        getKoin().rootScope.get<TokenVerifier>(named("primaryTokenOidcNwkDataSourceName"))
    }

    private val ipcDataSource: TokenVerifier by lazy {
        getKoin().rootScope.get<TokenVerifier>(named("primaryTokenIPCDataSourceName"))
    }

    private val discoveryClient: DiscoveryClient by lazy {
        getKoin().rootScope.get<DiscoveryClient>()
    }

    private val dbHelper: TokenStore by lazy {
        getKoin().rootScope.get<TokenStore>(named("primaryDBHelper"))
    }

    override fun requestOidcToken(requestParamInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return primaryDataSource.requestServiceToken(requestParamInternal)
    }

    /**
     * Writes go through the primaryDBHelper store, while reads in requestOidcToken and in the
     * fallback chain start from the primaryDbDataSourceName service.
     */
    override fun storeOidcToken(
        requestParamInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        dbHelper.saveToken(requestParamInternal, requestTokenResponse)
    }

    /**
     * Reads the token from the primary database source; on error falls back to the IPC source,
     * then to OIDC (when a configuration is given) or Athena.
     */
    override fun fetchOidcToken(
        requestParamInternal: RequestParamInternal,
        response: Response<*>,
        configuration: OIDCConfiguration?
    ): Observable<Result<RequestTokenResponse>> {
        // The chain is typed Observable<Any> so that Result.Cancelled<Any> and verifier output can
        // share one stream; the cast is unchecked, so an item of another type fails only when a
        // subscriber uses it.
        @Suppress("UNCHECKED_CAST")
        return fetchPrimaryThenFallback(requestParamInternal, response, configuration) as Observable<Result<RequestTokenResponse>>
    }

    private fun fetchAthenaToken(
        requestParamInternal: RequestParamInternal,
        response: Response<*>,
    ): Observable<Any> {

        // Looked up on every call instead of held in a lazy field, so each Athena fallback
        // performs a fresh Koin lookup.
        return getKoin().rootScope.get<TokenVerifier>(
            named(
                "primaryTokenAthenaNwkDataSourceName"
            )
        )
            .fetchToken(
                requestParamInternal, response
            )
    }

    internal fun refreshFromOidc(
        requestParamInternal: RequestParamInternal,
        oidcConfiguration: OIDCConfiguration
    ): Observable<String> {
        val oidcDiscoveryEndpointParams = OIDCEndpointParams(oidcConfiguration.oauthDiscoveryEndpointUrl)
        try {
            val authData = requestParamInternal.authChallenge
            // blockingFirst runs discovery synchronously while the observable is being built; a
            // thrown error, or a result that is not an OIDCDiscoveryEndPoint, lands in the catch
            // below.
            val response = discoveryClient.getOidcDiscovery(oidcDiscoveryEndpointParams).blockingFirst() as OIDCDiscoveryEndPoint
            logger.debug(
                tag,
                "!@ oidcDiscoveryEndpoint url " + oidcConfiguration.oauthDiscoveryEndpointUrl + ", clientId: " + oidcConfiguration.athenaClientID + ", promptLogin: " + oidcConfiguration.promptLogin
            )

            val oidcFlowDataObservable = oidcRefresher.getAccessToken(
                TokenEndpointRefreshQueryParams(
                    tokenEndpointUrl =  response.tokenEndpoint,
        ctxAuthDomain = authData.getAuthDomain(),
                    userId = requestParamInternal.userInfo,
                    storeUrl =  requestParamInternal.storeUrl,
                    oidcConfiguration = oidcConfiguration,
                    showAuthPrompt = requestParamInternal.showAuthPrompt))


            // Cancellation stays an error so refreshWithOidcConfig can turn it into
            // Result.Cancelled; every other failure becomes an empty string, which the caller
            // reads as "fall back to Athena".
            return oidcFlowDataObservable.onErrorResumeNext { error: Throwable ->
                if (error is LoginCancelledByUser) {
                    Observable.error(error)
                } else {
                    logger.error(tag, "!@ error getting access data " + error)
                    Observable.just("")
                }
            }

        } catch (e: Exception) {
            // Uses the same empty-string convention, so a discovery or setup failure also leads to
            // the Athena fallback instead of an error.
            logger.error(tag, "!@ error? $e")
            return Observable.just("")
        }
    }

    internal fun fetchWithAccessToken(
        requestParamInternal: RequestParamInternal,
        response: Response<*>,
        accessToken: String
    ): Observable<Any> {
        // The access token from the OIDC refresh is passed to fetchTokenWithState; any error from
        // that call is replaced by the Athena fetch.
        return Observable.wrap<Any>(oidcNetworkDataSource.fetchTokenWithState(
            requestParamInternal, response, accessToken
        ))
            .onErrorResumeNext { it: Throwable ->
                logger.error(tag, "!@ got error from oidcNwDataSource, proceed with athena... $it")
                fetchAthenaToken(requestParamInternal, response)
            }
    }

    internal fun fetchPrimaryThenFallback(
        requestParamInternal: RequestParamInternal,
        response: Response<*>,
        configuration: OIDCConfiguration?
    ): Observable<Any> {
        // cast lets the Result stream join the Any-typed fallbacks; errors from the database
        // source itself never reach the subscriber, since every one of them moves on to the IPC
        // step.
        return primaryDataSource.requestServiceToken(requestParamInternal).cast(Any::class.java)
            .onErrorResumeNext { _: Throwable -> fetchFromIpcThenFallback(requestParamInternal, response, configuration) }
    }

    internal fun fetchFromIpcThenFallback(
        requestParamInternal: RequestParamInternal,
        response: Response<*>,
        configuration: OIDCConfiguration?
    ): Observable<Any> {
        return Observable.wrap<Any>(ipcDataSource.fetchToken(requestParamInternal, response))
            .onErrorResumeNext { error: Throwable ->
                logger.error(tag, "!@ error from ipc data source $error")
                // A non-null configuration selects the OIDC refresh path; a null one goes straight
                // to the Athena verifier.
                if (configuration != null) {
                    logger.debug(tag, "!@ oidc config not null, renew from oidc..")
                    refreshWithOidcConfig(requestParamInternal, response, configuration)
                } else {
                    logger.debug(tag, "!@ oidc config null, renew from athena...")
                    fetchAthenaToken(requestParamInternal, response)
                }
            }
    }

    internal fun refreshWithOidcConfig(
        requestParamInternal: RequestParamInternal,
        response: Response<*>,
        oidcConfiguration: OIDCConfiguration,
    ): Observable<Any> {

        return refreshFromOidc(requestParamInternal, oidcConfiguration)
            .flatMap {
                // Empty means refreshFromOidc absorbed a failure: a discovery exception yields "",
                // so this branch waits 400 ms on the thread running flatMap and then calls the
                // Athena fetch.
                if (it.isEmpty()) {
                    logger.debug(tag, "!@ access data empty, fallback to dsauth...")
                    Thread.sleep(400)
                    fetchAthenaToken(requestParamInternal, response)
                } else {
                    fetchWithAccessToken(requestParamInternal, response, it)
                }

            }
            .onErrorResumeNext { error: Throwable ->
                if (error is LoginCancelledByUser) Observable.just(
                    Result.Cancelled<Any>(error)
                ) else Observable.error(error)
            }
    }
}
