/*
 * Runs a token acquisition flow that starts from a failed response listing auth choices.
 * fetchToken posts the auth challenge on a background scheduler and then blocks until a result is
 * recorded. Responses are routed through handleResponse. An explicit-forms response starts an
 * interactive login, and a request-token response is parsed, saved and scheduled for copying.
 * After the interactive login, onTokenReceived posts the returned data to the token URL.
 * tokenContext carries state between these steps, and result holds the outcome that fetchToken
 * hands back.
 */
package auth.datasource

import results.AuthError
import results.AuthResult
import logging.Logger2
import io.reactivex.CompletableEmitter as Emitter
import io.reactivex.Observable as Observable2
import io.reactivex.Completable as RxSingles
import app.customtab.UrlProcessor
import app.security2.TokenJobScheduler
import auth.token.TokenListener
import auth.token.TokenResultCodes
import auth.token.TokenStore
import auth.token.TokenVerifier
import auth.tokennetwork.ChallengeResolver
import auth.tokennetwork.TokenNetworkDataSourceBase
import authmanager.parse.ExplicitFormsAuthResponseParser
import authmanager.parse.RequestTokenChoicesParser
import authmanager.parse.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseType
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.PrimaryTokenContext
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response
import sessiontype.AuthType2
import java.net.URI
import java.net.URL

class PrimaryAthenaNetworkDataSource : TokenNetworkDataSourceBase(), TokenVerifier {
    
    private val logTag = "PrimaryAthenaNetworkDataSource"
    /**
     * Each holder is a Koin lazy resolved on its first .value access; the getter properties below
     * only unwrap them.
     */
    private val dbHelper = inject<TokenStore>(named("primaryDBHelper"))
    private val networkProviderHolder = inject<AMLNetworkProvider>()
    private val urlProcessorHolder = inject<UrlProcessor>()
    private val logoutHandlerHolder = inject<TokenResultCodes>()
    private val tokenStoreHolder = inject<TokenJobScheduler>()
    private val responseParserHolder= inject<ChallengeResolver>()
    private val loggerHolder = inject<Logger2>()
    private val cookieJarWrapperHolder = inject<ICookieJarProviderWrapper>()
    private val webLogoffHolder = inject<TokenListener>()
    private val urlProcessor: UrlProcessor get() = this.urlProcessorHolder.value
    private val logger: Logger2 get() = this.loggerHolder.value
    private val cookieJarWrapper : ICookieJarProviderWrapper get() =  this.cookieJarWrapperHolder.value
    private val authHandler : TokenStore get() = this.dbHelper.value
    private val logoutHandler : TokenResultCodes get() = this.logoutHandlerHolder.value
    private val responseParser : ChallengeResolver get() = this.responseParserHolder.value
    private val networkProvider : AMLNetworkProvider get() = this.networkProviderHolder.value
    private val tokenStore2 : TokenJobScheduler get() = this.tokenStoreHolder.value
    /**
     * Shared flow state. resolveAuthChallenge fills the user, challenge, auth choices and store
     * URL, and the explicit-forms branch adds authenticateResponse and cookie. Later steps read
     * these with !!, so they depend on that order.
     */
    private val tokenContext = PrimaryTokenContext()
    private val webLogoffClient : TokenListener get() =  this.webLogoffHolder.value
    /**
     * Outcome returned by fetchToken after awaitLatch. Whichever callback writes last wins, and it
     * stays null if none wrote.
     */
    private var result: Result<*>? = null

    override fun getErrorClass(): Class<*> {
        return AuthError::class.java
    }

    override fun getResultClass(): Class<*> {
        return AuthResult::class.java
    }

    /**
     * Persists the issued token through the TokenStore bound under the "primaryDBHelper" name.
     */
    public fun notifyTokenReceived(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        this.authHandler.saveToken(requestParamInternal, requestTokenResponse)
    }

    override fun verifyCredentials(token: String, storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }

    /**
     * Runs resolveAuthChallenge on getScheduler(), then blocks this thread in awaitLatch and wraps
     * the current result. Completable.create routes any exception thrown inside the lambda to
     * onError, which then records a Failure.
     */
    override fun fetchToken(requestParamInternal: RequestParamInternal, response: Response<*>): Observable2<*> {
        RxSingles.create {emitter -> resolveAuthChallenge(requestParamInternal, response, emitter)
        }
            .subscribeOn(getScheduler())
            .subscribe(object : DisposableCompletableObserver() {
                override fun onComplete() {
                }
                // Covers exceptions from resolveAuthChallenge itself, such as a missing error body
                // or an unparsable choices payload.
                override fun onError(e: Throwable) {
                    result = Result.Failure(e)
                    logger.error(logTag, "!@ Exception while getting token ${e.message}")
                    switchToSsp()
                }
            })

        awaitLatch()
        return Observable2.just(result)
    }

    /**
     * Requests web logoff first, then queries the token status only for the debug log. The method
     * returns true whatever that status is.
     */
    override fun verifyToken(requestTokenResponse: RequestTokenResponse, storeUrl: String): Boolean {
        logOff(requestTokenResponse.webLogoffUrl)
        val status: Int = logoutHandler.checkTokenStatus(requestTokenResponse);
        logger.debug(logTag, "logout from server response $status");
        return true;
    }

    override fun fetchTokenWithState(requestParamInternal: RequestParamInternal, response: Response<*>, accessToken: String): Observable2<*> {
       throw UnsupportedOperationException()
    }
    private fun logOff(url: String?) {
        // A null or empty logoff URL skips the listener entirely.
        if(url.isNullOrEmpty()) {
            logger.error(logTag, "!@ web log off not happening as weblogOff url is empty...");
            return;
        }
        this.webLogoffClient.onTokenEvent(url);
    };

    override fun getResultCallback(): AuthType2 {
        return AuthType2.DSAUTH
    }

    /**
     * Request-level exceptions only record a Failure. Unlike onFatalError, this method does not
     * call switchToSsp.
     */
    override fun onRequestException(throwable: Throwable) {
        this.result = Result.Failure(throwable)
    }

    /**
     * Second leg of the interactive login. The token URL combines the auth-choice location with
     * the postBack of the explicit-forms response, and the cookie saved in that branch is sent
     * along. Both must be present, or !! throws.
     */
    override fun onTokenReceived(data: String) {
        logger.debug(logTag, "!@ DSAuth login flow success, fetched ott from webview/chrome tabs...")
        val ottRequest = responseParser.buildOttRequest(data);
        val tokenUrl = responseParser.buildPrimaryTokenUrl(URI(tokenContext.authChoiceResponse?.location), tokenContext.authenticateResponse!!.postBack)
        // executeCall receives true as the prompt flag, whatever the original request asked for.
        networkProvider.tokenFetchApi.postResolvePrimaryToken(
            tokenContext.cookie!!, tokenUrl, ottRequest).also { executeCall(it, true) }
    }

    override fun onFatalError(throwable: Throwable) {
        logger.error(logTag, "!@ DSAuth login flow failed with error: $throwable")
        this.result = Result.Failure(throwable)
        switchToSsp()
    }

    /**
     * A recoverable error is recorded as Cancelled, not Failure, so callers can tell it apart from
     * onFatalError.
     */
    override fun onError2(throwable: Throwable) {
        this.result = Result.Cancelled(throwable)
        switchToSsp()
    }

    /**
     * Depends on authenticateResponse, which only the explicit-forms branch of handleResponse
     * sets.
     */
    override fun getClientId(): String {
        return urlProcessor.process(tokenContext.authenticateResponse!!.webViewStartUrl)
    }

    /**
     * Dispatches on response type. Each branch sets result and calls switchToSsp, except a
     * successful explicit-forms parse, which hands off to the login flow instead.
     */
    override fun handleResponse(responseBody: Response<*>, showPrompt: Boolean) {
        if (responseParser.isExplicitFormsResponse(responseBody)) {
            logger.debug(logTag, "!@ authenticate response. Processing explicit forms starts...")
            try {
                // The prompt is disallowed, so the request is cancelled before anything is parsed.
                if (!showPrompt) {
                    this.result = Result.Cancelled(AMLException("Consumer asked not to show auth prompt, cancelling request..."))
                    switchToSsp()
                    return
                } else if(!isBlockedByBackground()) {
                    this.result =
                        Result.CancelledAppInBackground(AMLException("Application in background, retry when in foreground..."))
                    switchToSsp()
                    return
                }
                tokenContext.authenticateResponse = ExplicitFormsAuthResponseParser(responseBody.body() as String).parse()
                // The set-cookie header is stored here for reuse when onTokenReceived posts to the
                // token URL.
                tokenContext.cookie = responseBody.headers().get("set-cookie")
                logger.debug(logTag, "!@ is cookie null ${tokenContext.cookie ==null}")
                logger.debug(logTag, "!@ Triggering DSAuth login flow...")
                // No result or switchToSsp here. The outcome comes later through onTokenReceived,
                // onFatalError or onError2.
                startLoginFlow(tokenContext.storeUrl!!)
            } catch (e: AMLException) {
                logger.error(logTag, "!@ Caught exception during authenticate response ${e.message}")
                this.result = Result.Failure(e)
                switchToSsp()
            }
            return
        } else if (responseParser.isRequestTokenResponse(responseBody)) {
            logger.debug(logTag, "!@ request token response. processing token...")
            try {
                // All three come from resolveAuthChallenge; !! throws if it has not run for this
                // instance.
                val userInfo = tokenContext.userInfo!!
                val authChallenge = tokenContext.authChallenge!!
                val storeUrl = tokenContext.storeUrl!!
                val requestParserInternalInt = RequestTokenResponseParser(responseBody.body() as String, authChallenge.servicerootHint).parse()
                this.result = Result.Success(requestParserInternalInt)
                // Builds the saved request parameters from the challenge's service root hint as a
                // URL, plus the store URL, the challenge, the user and the old challenge.
                notifyTokenReceived(with(authChallenge) { RequestParamInternal(URL(servicerootHint), tokenContext.storeUrl!!, this, userInfo,tokenContext.oldAuthChallenge) }, requestParserInternalInt)
                // The same parsed token and context are handed to the job scheduler after the
                // local save.
                tokenStore2.scheduleDsAuthCopy(userInfo, authChallenge, storeUrl, tokenContext.oldAuthChallenge, requestParserInternalInt);
                clientDependency.onEvent(EventConstant.ONLINE_AUTH_SUCCEEDED)
                switchToSsp()
            } catch (e: AMLException) {
                logger.error(logTag, "!@ Caught exception during request token response ${e.message}")
                this.result = Result.Failure(e)
                switchToSsp()
            }
        } else {
            logger.error(logTag, "!@ Unexpected response type...")
            // The message carries the response's content-type header to show what arrived.
            this.result = Result.Failure(UnexpectedResponseType("Unexpected response header type... ${responseBody.headers().get("content-type")}"))
            switchToSsp()
        }
    }

    /**
     * First step of the flow. It must populate tokenContext before any response reaches
     * handleResponse.
     */
    private fun resolveAuthChallenge(requestParamInternal: RequestParamInternal, response: Response<*>, emitter: Emitter) {
        val authChallenge = requestParamInternal.authChallenge
        tokenContext.userInfo = requestParamInternal.userInfo
        tokenContext.authChallenge = authChallenge
        // The auth choices come from the error body of the failed response. A missing body makes
        // !! throw, which reaches fetchToken's onError.
        tokenContext.authChoiceResponse = response.errorBody()?.string()!!.let { RequestTokenChoicesParser(it).parse() }
        tokenContext.storeUrl = requestParamInternal.storeUrl
        tokenContext.oldAuthChallenge = requestParamInternal.oldAuthChallenge
        // Cookies for the auth-choice location are removed before the challenge is posted there.
        val challengeRequest = responseParser.buildChallengeRequest(authChallenge).also { cookieJarWrapper.removeCookieForUri(URI(tokenContext.authChoiceResponse!!.location)) }
        networkProvider.tokenFetchApi.postResolveAuthChallenge(tokenContext.authChoiceResponse!!.location, challengeRequest).also {
            // Passes the caller's showAuthPrompt, which decides whether the explicit-forms branch
            // may proceed.
            executeCall(it, requestParamInternal.showAuthPrompt)
        }
    }
}
