/*
 * Gets OAuth tokens in two ways: a direct refresh-token request to the token endpoint, and an
 * interactive authorization-code flow used when a prompt is allowed and the app is in the
 * foreground. On the refresh path, createRefreshObservable posts the refresh form, saves the new
 * token and emits it. On the interactive path, refreshToken runs fetchRefreshToken on the
 * scheduler, which loads discovery data, fills oidcTokenContext and calls fetchToken;
 * onTokenReceived then checks the returned state, builds accesTokenCodeExchangeParam and posts the
 * code exchange, and handleResponse parses and stores the token. Each step writes its outcome to
 * the shared result field, which refreshToken reads only after awaitLatch returns.
 */
package app.auth

import auth.tokennetwork.TokenNetworkDataSourceBase
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.ErrorBody
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointExchangeCodeQueryParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.google.gson.Gson
import io.reactivex.observers.DisposableCompletableObserver
import logging.Logger2
import oauthflow.OAuthFlowError
import oauthflow.OAuthFlowResult
import oidccontext.OidcTokenContext
import org.koin.core.inject
import authmanager.parse.OAuthTokenJsonParser
import authmanager.parse.OidcAuthorizeUriParser
import retrofit2.Response
import io.reactivex.Emitter
import io.reactivex.Observable as Observable2
import io.reactivex.ObservableEmitter
import io.reactivex.Completable as RxSingles
import sessiontype.AuthType2
import tokendata.TokenDataSource
import tokendata.TokenStore

/**
 * Supplies the OAuth callbacks used by the token network base class, so most overrides are entry
 * points driven from outside rather than called inside this class.
 */
class OAuthTokenNetworkDataSource : TokenNetworkDataSourceBase(), TokenDataSource {

    private val tag = "OAuthTokenNetworkDataSource"

    /**
     * Compared with the error field of a 400 response body to tell an expired or revoked refresh
     * token from other failures.
     */
    private val INVALID_GRANT = "invalid_grant"

    /**
     * Holds the latest outcome from any callback; it stays null until one runs, and a null value
     * ends up as NoDataError in resultToObservable.
     */
    private var result: Result<*>? = null

    /**
     * Assigned only in onTokenReceived, so handleResponse checks isInitialized before reading it.
     */
    lateinit var accesTokenCodeExchangeParam: TokenEndpointExchangeCodeQueryParams

    /**
     * Assigned in fetchRefreshToken just before fetchToken; getClientId and onTokenReceived need
     * it set, and reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var oidcTokenContext: OidcTokenContext

    private val networkProvider: AMLNetworkProvider by inject()

    private val logger: Logger2 by inject()

    private val dbDataSource: TokenStore by inject()

    private val authorizeParser: OidcAuthorizeUriParser by inject()

    private val discoveryFetcher: OidcDiscoveryDataSource by inject()

    /**
     * Code-exchange results are saved through this store, while refresh results and store URL
     * removal go through dbDataSource.
     */
    private val oauthDbDataSource: TokenStore by inject()

    protected val gson: Gson by inject()

    override fun saveOidcDbParams(oidcDbParam: OIDCDbDataParams) {
        dbDataSource.saveDbParams(oidcDbParam)
    }

    override fun checkStoreUrl(storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }

    override fun removeStoreUrl(storeUrl: String) {
        dbDataSource.deleteStoreUrl(storeUrl)
    }

    override fun getAuthType(): AuthType2 = AuthType2.OAUTH

    override fun getClientId(): String {
        return oidcTokenContext.clientId
    }

    override fun onError2(error: Throwable) {
        logger.debug(tag, "!@ OIDC flow failed with error: $error")
        result = Result.Cancelled(error)
        switchToSsp()
    }

    /**
     * Nothing is sent until the returned observable is subscribed; switchMap then replaces the
     * emitted token with its access token string, and errors from refreshTokenRequest pass through
     * unchanged.
     */
    override fun getAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable2<*> {
        logger.debug(tag, "!@ getAccessToken tokenEndpointRefreshQueryParams flow...")

        return createRefreshObservable(tokenEndpointRefreshQueryParams)
            .switchMap { token ->
                Observable2.just(token.accessToken)
            }
    }

    override fun refreshToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable2<*> {
        // The interactive flow runs on the scheduler thread; its onError handler only records a
        // Failure, since success is reported through the later callbacks that set result.
        RxSingles.create { fetchRefreshToken(tokenEndpointRefreshQueryParams, it) }
            .subscribeOn(scheduler)
            .subscribe(object : DisposableCompletableObserver() {
                override fun onComplete() {}

                override fun onError(e: Throwable) {
                    result = Result.Failure(e)
                    logger.error(tag, "Error in getting RefreshToken ${e.message}")
                    switchToSsp()
                }
            })
        // The calling thread waits here, so result is read only after the asynchronous flow has
        // had its chance to set it.
        awaitLatch()
        return resultToObservable()
    }

    override fun onFatalError(throwable: Throwable) {
        logger.error(tag, "!@ onOAuthRxBusFailure $throwable")
        result = Result.Failure(throwable)
        switchToSsp()
    }

    /**
     * Unlike the other failure handlers, this only records the failure and does not call
     * switchToSsp.
     */
    override fun onRequestException(throwable: Throwable) {
        result = Result.Failure(throwable)
    }

    /**
     * Handle successful token exchange
     *
     *
     * Response should contain OAuthToken data
     */
    override fun handleResponse(responseBody: Response<*>, saveToken: Boolean) {
        logger.debug(tag, "!@ token generated successfully, saving...")

        // Guards against a response that arrives before onTokenReceived has built the exchange
        // parameters; in that case only a Failure is recorded.
        if (::accesTokenCodeExchangeParam.isInitialized) {
            // The body is turned into text with String.valueOf before parsing; a parse result that
            // is not an OAuthToken makes the cast throw ClassCastException.
            val oAuthToken = OAuthTokenJsonParser(java.lang.String.valueOf(responseBody.body())).parseAndValidate() as OAuthToken
            val dbParams = accesTokenCodeExchangeParam.getOIDCDbParams(oAuthToken)
            oauthDbDataSource.saveDbParams(dbParams)
            result = Result.Success(oAuthToken)

            switchToSsp()
        } else
            result = Result.Failure(AMLException("Token params not initialized"))
    }

    /**
     * Exchanges the authorization code for a token once the OAuth2 flow has completed
     */
    override fun onTokenReceived(data: String) {
        logger.debug(tag, "!@ OIDC flow success...")

        val params = authorizeParser.parse(data)

        // The token is requested only when the parsed redirect matches the saved state of the
        // current context; a missing context or a mismatch takes the else branch and records a
        // Failure.
        if (::oidcTokenContext.isInitialized && params.shouldGenerateToken(oidcTokenContext.state)) {
            // getCode() is forced non-null, so a redirect that passes the state check without a
            // code throws NullPointerException here.
            accesTokenCodeExchangeParam = TokenEndpointExchangeCodeQueryParams(
                code = params.getCode()!!,
                userId = oidcTokenContext.userId,
                storeUrl = oidcTokenContext.storeUrl,
                ctxAuthDomain = oidcTokenContext.ctxAuthDomain,
                tokenEndpointUrl = oidcTokenContext.oidcConfiguration.tokenEndpoint,
                redirectUri = oidcTokenContext.redirectUri,
                scope = oidcTokenContext.scope,
                nonce = oidcTokenContext.nonce,
                code_verifier = oidcTokenContext.codeVerifier
            )

            // The code exchange reuses the generic call path of the base class, and a successful
            // response comes back through handleResponse.
            executeCall(
                networkProvider.tokenFetchApi.postFormRequest(
                    accesTokenCodeExchangeParam.tokenEndpointUrl,
                    accesTokenCodeExchangeParam.toQueryMap()
                ),
                true
            )

        } else {
            result = Result.Failure(AMLException("oidc query params mismatched, can't generate token"))
            switchToSsp()
        }
    }

    override fun getResultClass(): Class<*> = OAuthFlowResult::class.java

    override fun getErrorClass(): Class<*> = OAuthFlowError::class.java

    private fun fetchRefreshToken(
        tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams,
        emitter: Emitter<OAuthToken>
    ) {
        val oidcConfiguration = tokenEndpointRefreshQueryParams.oidcConfiguration

        try {
            // Three outcomes: no prompt allowed gives Cancelled, app in background gives
            // CancelledAppInBackground, and only the foreground case starts the interactive flow.
            if (tokenEndpointRefreshQueryParams.showAuthPrompt) {
                //check for background state..
                if (isAppInForeground()) {
                    val parms = OIDCEndpointParams(endpointUrl = oidcConfiguration.oauthDiscoveryEndpointUrl)
                    // blockingGet waits on the scheduler thread for discovery data; the cast
                    // assumes that type and throws ClassCastException otherwise, which the catch
                    // below turns into a Failure.
                    val oidcDiscoveryEndPoint = discoveryFetcher.getDiscoveryEndpoint(parms).blockingGet() as OIDCDiscoveryEndPoint

                    oidcTokenContext = OidcTokenContext(
                        ctxAuthDomain = tokenEndpointRefreshQueryParams.ctxAuthDomain,
                        storeUrl = tokenEndpointRefreshQueryParams.storeUrl,
                        userId = tokenEndpointRefreshQueryParams.userId,
                        oidcConfiguration = oidcConfiguration,
                        oidcDiscoveryEndPoint = oidcDiscoveryEndPoint
                    )
                    fetchToken(tokenEndpointRefreshQueryParams.storeUrl)
                } else {
                    // blocking..
                    result = Result.CancelledAppInBackground(AMLException("Application in background, oidc flow cancelled...."))
                    switchToSsp()
                }
            } else {
                result =
                    Result.Cancelled(AMLException("Consumer asked not to show auth prompt, cancelling request..."))
                switchToSsp()
            }
        } catch (e: RuntimeException) {
            logger.error(tag, "!@ Caught exception while getting Refresh Token $e")
            result = Result.Failure(e)
            switchToSsp()
        }
    }

    private fun refreshTokenRequest(
        refreshParams: TokenEndpointRefreshQueryParams,
        emitter: ObservableEmitter<OAuthToken>
    ) {
        try {
            logger.debug(
                tag,
                "!@ going to renew oauth token, existing token length, r: ${refreshParams.refreshToken.length} a: ${refreshParams.accessToken.length}"
            )
            // execute() runs the request synchronously on whichever thread subscribed to the
            // observable.
            val response = networkProvider.tokenFetchApi.postFormRequest(
                refreshParams.tokenEndpointUrl,
                refreshParams.toQueryMap()
            ).execute()
            val oAuthToken: OAuthToken
            // Only exactly 200 counts as success; any other code, such as 201, goes to the error
            // branch.
            if (response.code() == 200) {
                logger.debug(tag, "!@ OAuth token Refreshed")
                oAuthToken = OAuthTokenJsonParser(java.lang.String.valueOf(response.body())).parseAndValidate() as OAuthToken
                val dbParams = refreshParams.getOIDCDbParam(oAuthToken)
                // The refreshed token is saved before it is emitted, so subscribers see a token
                // that is already stored.
                saveOidcDbParams(dbParams)
                emitter.onNext(oAuthToken)
                emitter.onComplete()
            } else {
                val errorResp: Throwable
                // Both error branches remove the store URL. A 400 whose body has error
                // "invalid_grant" maps to NoDataError, and every other code, for example 500, maps
                // to UnexpectedResponseCode(500).
                if (response.code() == 400 && isInvalidGrant(response.errorBody()?.string())) {
                    removeStoreUrl(refreshParams.storeUrl)
                    logger.debug(tag, "!@ 400 response with invalid_grant error, go to OIDC login")
                    errorResp = NoDataError()
                } else {
                    removeStoreUrl(refreshParams.storeUrl)
                    logger.error(
                        tag,
                        "!@ Unexpected response type from server " + response.code() + " " + response.errorBody()
                            ?.string()
                    )
                    errorResp = UnexpectedResponseCode(response.code())
                }
                emitter.onError(errorResp)
            }

        } catch (e: AMLException) {
            logger.error(tag, "!@ Error parsing oidc discovery endpoints $e")
            emitter.onError(e)
        }
    }

    private fun createRefreshObservable(params: TokenEndpointRefreshQueryParams): Observable2<OAuthToken> {
        return Observable2.create { emitter ->
            refreshTokenRequest(
                params,
                emitter
            )
        }
    }

    private fun isInvalidGrant(errorMsg: String?): Boolean {
        // Gson returns null for a null string, so a missing error body gives false; malformed JSON
        // throws JsonSyntaxException instead.
        val err = gson.fromJson(errorMsg, ErrorBody::class.java)
        return err?.error == INVALID_GRANT
    }

    private fun resultToObservable(): Observable2<*> {
        // Only Success returns data and only Cancelled returns its own throwable; Failure,
        // FailureResponse, CancelledAppInBackground, null and any other value are just logged and
        // fall through to NoDataError.
        when (result) {
            is Result.Success<*> -> {
                logger.debug(tag, "!@ Success in getting Refresh Token")
                return Observable2.just((result as Result.Success<*>).data)
            }
            is Result.Failure<*> -> {
                logger.error(
                    tag,
                    "!@ Failure in getting Refresh Token " + (result as Result.Failure<*>).throwable
                )
            }
            is Result.FailureResponse<*> -> {
                logger.error(tag, "!@ FailureResponse in getting Refresh Token")
            }
            is Result.Cancelled<*> -> {
                logger.error(
                    tag,
                    "!@ Cancelled in getting Refresh Token " + (result as Result.Cancelled<*>).throwable
                )
                return Observable2.error((result as Result.Cancelled<*>).throwable)
            }
            is Result.CancelledAppInBackground<*> -> {
                logger.error(
                    tag,
                    "!@ CancelledAppInBackground in getting Refresh Token " + (result as Result.CancelledAppInBackground<*>).throwable
                )
            }
            else -> {
                logger.error(tag, "!@ Refresh token result didn't match anything")
            }
        }
        return Observable2.error(NoDataError())
    }
}
