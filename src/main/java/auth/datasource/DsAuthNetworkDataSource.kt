/*
 * Obtains service tokens over the network by following authentication challenges realm by realm,
 * and can also fetch a single challenge from any URL. A token request is pushed on pendingRequests
 * and its realm is resolved: the cached realm config is loaded, an OIDC primary token is
 * optionally tried, and otherwise the challenge is posted to its locations. Every resolve response
 * goes through processResponse, which saves and emits a token on 200, follows a new challenge on
 * 401, or looks up or fetches an OIDC token on 300. Each token obtained before the chain ends pops
 * the top pending request and re-posts its challenge with that token as authorization. The stack
 * and subscriptions are per instance, while the cancel counter and lock are shared by all
 * instances.
 */
package auth.datasource

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.exceptions.InvalidTokenType
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedChallengeReason
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponse
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseType
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.InternalResponse
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.RequestType
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import logging.Logger2
import auth.tokennetwork.ChallengeResolver
import auth.token.TokenService
import auth.token.TokenStore
import auth.token.OidcTokenSource
import authmanager.parse.AuthChallengeParser
import authmanager.parse.RequestTokenResponseParser
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response
import java.net.URL
import java.util.Stack
import java.util.concurrent.atomic.AtomicInteger

class DsAuthNetworkDataSource : AMLKoinComponent, TokenService {

    private val tag = "DSAuthNetworkDataSource"
    /**
     * Header read from 401 responses; its value is handed to AuthChallengeParser to build an
     * AuthChallenge.
     */
    private val authHeaderName = "WWW-Authenticate"

    /**
     * Builds resolve request bodies and authorization headers, and decides whether a 200 response
     * holds a token.
     */
    private val challengeManager: ChallengeResolver by inject()

    /**
     * Store injected under the "secondaryDbHelper" qualifier; it loads realm configs, records
     * challenges, and reads, saves and clears tokens per request.
     */
    private val tokenCache: TokenStore by inject(named("secondaryDbHelper"))
    private val networkProvider: AMLNetworkProvider by inject()
    private val logger: Logger2 by inject()

    /**
     * Requests still waiting for a token, newest on top; each realm that needs resolving is
     * pushed, each token obtained mid-chain pops one, and failWith empties it.
     */
    val pendingRequests = Stack<RequestParamInternal>()

    private val clientDependency: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))
    /**
     * Collects the Rx subscriptions made while resolving, so a finished or failed flow can cancel
     * them all at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * OIDC token source used for primary tokens in resolveNewChallenge and for the 300 path in
     * onHttp300Response.
     */
    private val tokenStore: OidcTokenSource by inject()


    /**
     * Cold Observable: nothing runs until subscription, and each subscriber starts its own
     * push-and-resolve chain that ends with one Result and completion, or an error.
     */
    override fun requestServiceToken(requestParamsInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {

        return Observable.create {

            pushAndResolve(requestParamsInternal, it)

        }

    }

    /**
     * This data source only fetches tokens; the storage and config operations of TokenService are
     * not supported here and throw when called.
     */
    override fun saveServiceToken(
        requestParamsInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        throw UnsupportedOperationException()
    }

    override fun clearServiceToken(requestParamsInternal: RequestParamInternal) {
        throw UnsupportedOperationException()
    }

    override fun handleServiceChallenge(urlChallengeParamInternal: UrlChallengeParamInternal) {
        throw UnsupportedOperationException()
    }

    override fun loadServiceConfig(serviceUrl: String): Observable<AuthChallenge> {
        throw UnsupportedOperationException()
    }

    override fun removeServiceConfig(storeUrl: String) {
        throw UnsupportedOperationException()
    }

    /**
     * Also cold; the request is executed with a blocking call on whichever thread subscribes.
     */
    override fun fetchServiceToken(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {

        return Observable.create {
            fetchChallengeFromNetwork(tokenRequest, it)
        }

    }

    private fun pushAndResolve(requestParamsInternal: RequestParamInternal,emitter: ObservableEmitter<Result<RequestTokenResponse>>) {

        // The push must come before resolution so that a token obtained later in the chain has a
        // pending request to pop and retry.
        pendingRequests.push(requestParamsInternal)
        resolveRealm(requestParamsInternal, emitter)

    }

    private fun fetchChallengeFromNetwork(
        challengeParam: TokenRequestParams,
        emitter: ObservableEmitter<AuthChallenge>
    ) {

        try {
            val callTokenChallenge = executeRequest(challengeParam)

            // Only a 401 carries a challenge here, so any other code, including 200, is reported
            // as UnexpectedResponse with the raw, body and error parts.
            if (callTokenChallenge.responseCode == 401) {
                logger.d(tag, "!@ Auth Challenge found from network")
                val reqResponseParser = AuthChallengeParser()
                val tokenResponse =
                    reqResponseParser.parse(
                        callTokenChallenge.headers.get(authHeaderName).toString(),
                        challengeParam.url.toString()
                    )
                emitter.onNext(tokenResponse)
                emitter.onComplete()
            } else {
                logger.d(tag, "!@ Error getting Auth Challenge from network, unexpected response")
                emitter.tryOnError(
                    UnexpectedResponse(
                        callTokenChallenge.rawResponse,
                        callTokenChallenge.responseBody,
                        callTokenChallenge.errorBody
                    )
                )

            }

        } catch (exception: java.lang.Exception) {
            logger.d(tag, "!@ Error getting Auth Challenge from network")
            emitter.tryOnError(exception)
        }

    }

    /**
     * Loads the realm config for the challenge's locations from the cache, then decides between a
     * primary OIDC attempt and plain challenge routing; any error from the load or the primary
     * attempt goes to fallbackResolution, which posts the challenge straight to the network.
     */
    private fun resolveRealm(
        requestParamsInternal: RequestParamInternal,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {
        val expiryEnabled = isTokenExpiryEnabled()
        val authChallenge = requestParamsInternal.authChallenge
        // Only used to label the log line with the flow in use.
        val title= if(expiryEnabled) "withExpiredPrimary" else "validPrimary"

        logger.d(tag, "!@ ${title}Flow.resolveRealmForAuthChallenge() ")

        disposables.add(tokenCache.loadConfig(authChallenge.locations)
            .flatMap { fallbackChallenge ->
                if (expiryEnabled) {
                    resolveNewChallenge(requestParamsInternal, fallbackChallenge)
                } else {
                    // A null token result makes handlePrimaryResult route the loaded challenge
                    // instead of using a token.
                    Observable.just(AuthChallengeResult(fallbackChallenge, null))
                }
            }.subscribe({ result ->
                handlePrimaryResult(result, requestParamsInternal, emitter,expiryEnabled)
            }, { error ->
                fallbackResolution(error, authChallenge, requestParamsInternal, emitter)
            }))


    }

    /**
     * Retargets a copy of the request at the loaded challenge's servicerootHint and asks the OIDC
     * source for a token there, pairing the answer with the challenge. If the hint is not a valid
     * URL, the URL constructor throws inside flatMap and the error reaches fallbackResolution.
     */
    private fun resolveNewChallenge(
        requestParamsInternal: RequestParamInternal,
        fallbackChallenge: AuthChallenge
    ): Observable<AuthChallengeResult> {
        logger.d(tag, "!@ Resolved new auth challenge: $fallbackChallenge")
        val primaryTokenRequestParams = requestParamsInternal.copy(
            serviceUrl = URL(fallbackChallenge.servicerootHint),
            authChallenge = fallbackChallenge
        )

        return tokenStore.requestOidcToken(primaryTokenRequestParams).map { result ->
            AuthChallengeResult(fallbackChallenge, result)
        }
    }

    /**
     * Uses the primary token only when expiry handling is on and the primary call succeeded; any
     * other case, including a failed or cancelled primary result or a null one, falls back to
     * routing the loaded challenge.
     */
    private fun handlePrimaryResult(
        result: AuthChallengeResult,
        requestParamsInternal: RequestParamInternal,
        emitter: Emitter<Result<RequestTokenResponse>>,
        expiryEnabled: Boolean
    ) {
        val fallbackChallenge = result.authChallenge
        val primaryResult = result.requestTokenResult
        if(expiryEnabled && primaryResult is Result.Success){
            logger.d(tag, "!@ Primary token obtained successfully")
            // The cast narrows the Success payload back to RequestTokenResponse for the resolve
            // call made with it.
            onTokenFetchResponse(requestParamsInternal,emitter,primaryResult.data as RequestTokenResponse)
        }else {
            logger.d(tag, "!@ Falling back to auth challenge resolution")
            routeChallenge(requestParamsInternal, fallbackChallenge, emitter)
        }
    }

    /**
     * Called when loading the config or the primary token fails: posts the original challenge to
     * its locations without authorization and feeds the response into processResponse. Errors of
     * this blocking call end the stream with onError.
     */
    private fun fallbackResolution(
        error: Throwable,
        authChallenge: AuthChallenge,
        requestParamsInternal: RequestParamInternal,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {
        logger.e(tag, "!@ Auth challenge resolution failed: ${error.message}")

        try {
            // Fallback to network request
            val response = networkProvider.tokenFetchApi
                .postResolveAuthChallenge(
                    authChallenge.locations,
                    challengeManager.requestBody(authChallenge)
                )
                .execute()

            processResponse(requestParamsInternal, response, emitter)

        } catch (e: Exception) {
            logger.e(tag, "!@ Critical failure in auth challenge fallback")
            emitter.onError(e)
        }
    }

    /**
     * Sends one synchronous request with the method named in params, so it blocks the calling
     * thread; a null header map becomes an empty map, and methods that may carry a body use the
     * bodiless overload when requestBody is null. Exceptions propagate to the caller.
     */
    private fun executeRequest(params: TokenRequestParams): InternalResponse {

        return when (params.requestType) {

            RequestType.GET -> {

                val callTokenChallenge =
                    networkProvider.tokenFetchApi.getRequest(
                        url = params.url.toString(),
                        headersMap = params.headersMap ?: hashMapOf()
                    ).execute()

                callTokenChallenge.toInternalResponse()

            }

            RequestType.POST -> {
                val callTokenChallenge =
                    if (params.requestBody == null) {
                        networkProvider.tokenFetchApi.postRequest(
                            url = params.url.toString(),
                            headersMap = params.headersMap ?: hashMapOf()
                        ).execute()
                    } else {
                        networkProvider.tokenFetchApi.postRequest(
                            url = params.url.toString(),
                            headersMap = params.headersMap ?: hashMapOf(),
                            body = params.requestBody
                        ).execute()
                    }

                callTokenChallenge.toInternalResponse()

            }

            RequestType.PUT -> {
                val callTokenChallenge =
                    if (params.requestBody == null) {
                        networkProvider.tokenFetchApi.putRequest(
                            url = params.url.toString(),
                            headersMap = params.headersMap ?: hashMapOf()
                        ).execute()
                    } else {
                        networkProvider.tokenFetchApi.putRequest(
                            url = params.url.toString(),
                            headersMap = params.headersMap ?: hashMapOf(),
                            body = params.requestBody
                        ).execute()
                    }

                callTokenChallenge.toInternalResponse()

            }

            RequestType.HEAD -> {
                val response =
                    networkProvider.tokenFetchApi.headRequest(
                        url = params.url.toString(),
                        headersMap = params.headersMap ?: hashMapOf()
                    ).execute()

                // A HEAD response has no body, so responseBody is always null here and only the
                // code, headers, raw response and error body are kept.
                InternalResponse(
                    responseCode = response.code(),
                    headers = response.headers(),
                    rawResponse = response.raw(),
                    responseBody = null,
                    errorBody = response.errorBody()
                )

            }

            RequestType.DELETE -> {
                val callTokenChallenge =
                    networkProvider.tokenFetchApi.deleteRequest(
                        url = params.url.toString(),
                        headersMap = params.headersMap ?: hashMapOf()
                    ).execute()

                callTokenChallenge.toInternalResponse()

            }

            RequestType.OPTIONS -> {

                val callTokenChallenge =
                    networkProvider.tokenFetchApi.optionsRequest(
                        url = params.url.toString(),
                        headersMap = params.headersMap ?: hashMapOf()
                    ).execute()

                callTokenChallenge.toInternalResponse()

            }

            RequestType.PATCH -> {
                val callTokenChallenge =
                    if (params.requestBody == null) {
                        networkProvider.tokenFetchApi.patchRequest(
                            url = params.url.toString(),
                            headersMap = params.headersMap ?: hashMapOf()
                        ).execute()
                    } else {
                        networkProvider.tokenFetchApi.patchRequest(
                            url = params.url.toString(),
                            headersMap = params.headersMap ?: hashMapOf(),
                            body = params.requestBody
                        ).execute()
                    }

                callTokenChallenge.toInternalResponse()

            }

        }

    }

    /**
     * Retrofit fills body() for successful codes and errorBody() for the others, so at most one of
     * the two is non-null.
     */
    private fun Response<ResponseBody>.toInternalResponse(): InternalResponse {
        return InternalResponse(
            responseCode = code(),
            headers = headers(),
            rawResponse = raw(),
            responseBody = body(),
            errorBody = errorBody()
        )
    }

    /**
     * Dispatches a resolve response by status: 200 holds a token, 401 a new challenge, 300 leads
     * to the OIDC path, and any other code fails the whole chain through failWith.
     */
    fun processResponse(
        requestParamsInternal: RequestParamInternal,
        response: Response<ResponseBody>,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {

        logger.i(tag, "!@ processResponses : ${response.code()}")

        when (response.code()) {
            200 -> {
                handleOkResponse(requestParamsInternal, response, emitter)
            }

            401 -> {
                onHttp401Response(requestParamsInternal, response, emitter)
            }

            300 -> {

                // The cancel counter is raised before the lock is taken; the lock is held while
                // the 300 case is handled.
                cancelCounter.incrementAndGet()

                synchronized(lock) {

                    if (cancelCounter.get() > 0) {
                        onHttp300Response(requestParamsInternal, response, emitter)
                    } else {
                        emitter.onNext(
                            Result.Cancelled(
                                LoginCancelledByUser(
                                    "Login cancelled by user..."
                                )
                            )
                        )
                        emitter.onComplete()
                    }

                }

            }


            else -> {
                failWith(emitter, UnexpectedResponseCode(response.code()))
            }
        }

    }

    /**
     * Tries a cached token for this request first and resumes the pending chain with it. When the
     * cache has no data, it pops the top pending request and blocks on an OIDC fetch for that
     * challenge, passing along the 300 response and the store's OIDC configuration. Other cache
     * errors end the stream.
     */
    private fun onHttp300Response(
        requestParamsInternal: RequestParamInternal,
        response: Response<ResponseBody>,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {
        logger.d(tag,"!@ onHttp300Response...")

        val databaseObservable = tokenCache.requestToken(requestParamsInternal)

        // Cache results other than Success emit nothing from this callback.
        val onNext = { it: Result<RequestTokenResponse> ->

            if(it is Result.Success){
                resumeWithPendingToken(emitter,it.data)
            }

        }

        val onError: (Throwable) -> Unit = {

            if(it is NoDataError){

                try {
                    tokenStore.fetchOidcToken(
                        RequestParamInternal(
                            serviceUrl = requestParamsInternal.serviceUrl,
                            authChallenge = pendingRequests.pop().authChallenge,
                            storeUrl = requestParamsInternal.storeUrl,
                            userInfo = requestParamsInternal.userInfo,
                            oldAuthChallenge = requestParamsInternal.oldAuthChallenge,
                            showAuthPrompt = requestParamsInternal.showAuthPrompt
                        ),
                        response,
                        clientDependency.getOIDCConfiguration(requestParamsInternal.storeUrl)
                    ).blockingFirst().also { result ->

                        if (result is Result.Success) {
                            logger.d(tag, "!@ Token Success from primary token service....")
                            resumeWithPendingToken(emitter,result.data)
                            // Returning here skips the onComplete below, since
                            // resumeWithPendingToken keeps driving the same emitter.
                            return@also
                        } else if(result is Result.Cancelled) {
                            //reset cancel counter
                            if(requestParamsInternal.showAuthPrompt) cancelCounter.set(0)
                            else
                            if(cancelCounter.get()>0)cancelCounter.decrementAndGet()
                            emitter.onNext(result)
                        }else {
                            logger.d(
                                tag,
                                "!@ Token Failure from primary token service $result"
                            )
                            emitter.onNext(result)
                        }


                        // Cancelled and failed results are emitted as values, then the stream
                        // completes.
                        emitter.onComplete()

                    }
                }catch (exception: Exception){
                    emitter.onError(exception)
                }

            }else{
                emitter.onError(it)
            }

        }

        val disposable = databaseObservable.subscribe(onNext, onError)

        disposables.add(disposable)

    }

    /**
     * Parses the new challenge against the request's service URL and records it in the cache under
     * the challenge's servicerootHint before routing it.
     */
    private fun onHttp401Response(
        requestParamsInternal: RequestParamInternal,
        response: Response<ResponseBody>,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {

        val reqResponseParser = AuthChallengeParser()

        val tokenResponse = reqResponseParser.parse(
            response.headers().get(authHeaderName).toString(),
            requestParamsInternal.serviceUrl.toString()
        )

        tokenCache.handleChallenge(
            UrlChallengeParamInternal(
                serviceUrl = tokenResponse.servicerootHint,
                authChallenge = tokenResponse
            )
        )

        logger.d(tag,"!@ onHttp401Response token challenge reason ? ${tokenResponse.reason}")

        routeChallenge(requestParamsInternal, tokenResponse, emitter)

    }

    /**
     * Builds a request for the challenge's service root, keeping the prompt flag, store URL and
     * user info of the current request but not oldAuthChallenge, then acts on the challenge type.
     */
    private fun routeChallenge(
        requestParamsInternal: RequestParamInternal,
        authChallenge: AuthChallenge,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {

        val primaryRequestParam = RequestParamInternal(
            serviceUrl = URL(authChallenge.servicerootHint),
            authChallenge = authChallenge,
            showAuthPrompt = requestParamsInternal.showAuthPrompt,
            storeUrl = requestParamsInternal.storeUrl,
            userInfo = requestParamsInternal.userInfo
        )


        when (authChallenge.challengeType()) {

            // Type 0 reuses a cached token for the realm if there is one; only a NoDataError
            // triggers a fresh push and resolution.
            0 -> {

                // Use a cached token for this realm if there is one, otherwise resolve the realm
                disposables.add(tokenCache.requestToken(primaryRequestParam).subscribe({
                    if(it is Result.Success){
                        logger.d(tag, "!@ fetched token from cache for realm ${authChallenge.realm} ")
                        resumeWithPendingToken(emitter,it.data)
                    }
                }, {

                    if(it is NoDataError){
                        pendingRequests.push(primaryRequestParam)

                        resolveRealm(primaryRequestParam, emitter)
                    }else {
                        emitter.onError(it)
                    }

                }))

            }

            // Type 1 always discards the cached token for the realm and resolves it again.
            1 -> {

                pendingRequests.push(primaryRequestParam)
                tokenCache.clearToken(primaryRequestParam)

                resolveRealm(primaryRequestParam, emitter)

            }

            else -> {
                // Any other challenge type ends the stream with its reason in the message.
                emitter.onError(
                    UnexpectedChallengeReason(
                        "Unexpected challenge reason ${
                            authChallenge.reason
                        }"
                    )
                )
            }
        }

    }

    /**
     * For a valid token, either finishes the chain or uses the token to retry the top pending
     * request. With expiry handling off and the single entry A pushed by requestServiceToken, the
     * first valid token pops A and re-posts A's challenge with it; that response comes back here
     * with the stack empty, so the token is saved and emitted.
     */
    private fun handleOkResponse(
        requestParamsInternal: RequestParamInternal,
        response: Response<ResponseBody>,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {

        // Only a token response is parsed as a token
        if (challengeManager.isTokenResponse(response)) {

            val reqParser = RequestTokenResponseParser(
                response.body()!!.string(),
                requestParamsInternal.authChallenge.servicerootHint
            )

            val parsedResponse = reqParser.parseResponse()

            if (parsedResponse.isTokenValid()) {

                // With expiry handling on, a valid token is saved and emitted at once, whatever
                // the stack holds.
                if (isTokenExpiryEnabled() || pendingRequests.isEmpty()) {

                    tokenCache.saveToken(requestParamsInternal, parsedResponse)

                    emitter.onNext(Result.Success(parsedResponse))
                    emitter.onComplete()

                    // Disposing cancels every subscription still held for this chain once the
                    // result is delivered.
                    disposables.dispose()
                } else {

                    // Resolve the next pending request with this token
                    resumeWithPendingToken(emitter, parsedResponse)
                }

            } else {
                // remove token
                tokenCache.clearToken(requestParamsInternal)

                failWith(
                    emitter, InvalidTokenType(
                        "Fetched invalid token..."
                    )
                )
            }

        } else {
            failWith(
                emitter, UnexpectedResponseType(
                    "Response is not requesttokenresponse, type is : ${
                        response.headers().get(
                            "content-type"
                        )
                    }"
                )
            )
        }

    }

    /**
     * The stack is cleared and subscriptions are disposed before the error is emitted, so no
     * pending request is resumed after the failure.
     */
    private fun failWith(
        emitter: Emitter<Result<RequestTokenResponse>>,
        error: Throwable
    ) {
        pendingRequests.clear()
        disposables.dispose()
        emitter.onError(error)
    }

    /**
     * Re-posts the request's challenge to its locations with an authorization header built from
     * the token, and sends the response back through processResponse. The loop goes on until a 200
     * arrives with nothing left to resume, or something fails.
     */
    private fun onTokenFetchResponse(
        requestParamsInternal: RequestParamInternal,
        emitter: Emitter<Result<RequestTokenResponse>>,
        response: RequestTokenResponse
    ) {
        try {
            val authChallenge = requestParamsInternal.authChallenge
            logger.d(tag, "!@ onTokenFetchResponse, resolve for realm  ${authChallenge.realm} ")
            val requestBody = challengeManager.requestBody(authChallenge)
            logger.d(tag, "!@ Sending DSAuth post resolve request with auth header length ${response.token.length}")
            val resolveResponse = networkProvider.tokenFetchApi
                .postResolveAuthChallengeWithAuthorization(
                    challengeManager.authorizationHeader(response.token),
                    authChallenge.locations,
                    requestBody
                )
                .execute()

            processResponse(requestParamsInternal, resolveResponse, emitter)
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }

    /**
     * Pops the newest pending request and retries its challenge with the token just obtained.
     */
    private fun resumeWithPendingToken(
        emitter: Emitter<Result< RequestTokenResponse>>,
        parsedResponse: RequestTokenResponse
    ) {
        val oldRequestParamsInternal = pendingRequests.pop()

        onTokenFetchResponse(oldRequestParamsInternal, emitter, parsedResponse)

    }

    /**
     * Pairs the loaded realm challenge with the primary token result, which is null when no
     * primary attempt was made.
     */
    internal data class AuthChallengeResult(
        val authChallenge: AuthChallenge,
        val requestTokenResult: Result<RequestTokenResponse>?
    )

    /**
     * Companion members are shared by every instance in the process, so the cancel count spans all
     * token flows.
     */
    companion object {

        private val lock = Any()

        private val cancelCounter = AtomicInteger()

        /**
         * Exposes the same AtomicInteger, so callers can read or change the shared count directly.
         */
        fun getCancelCounter() = cancelCounter

    }

    /**
     * Reads a boolean from the client configuration with false as default. It is read on every
     * call, so a change applies to the next resolution; a non-Boolean value makes the cast throw
     * ClassCastException.
     */
    fun isTokenExpiryEnabled(): Boolean {
        return clientDependency.getConfiguration(
            "RFANDROID-13760-token-expiry",
            false
        ) as Boolean
    }

}
