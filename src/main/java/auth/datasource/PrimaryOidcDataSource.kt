/*
 * Obtains a token by resolving an auth challenge against the server with a bearer access token.
 * fetchTokenWithState returns a cold Observable whose subscription runs resolveChallenge
 * synchronously. resolveChallenge builds the request body and Authorization header through
 * ChallengeResolver, posts to tokenFetchApi at the challenge's servicerootHint, and passes the
 * response to processResponse. On HTTP 200 with a valid parsed token, processResponse saves it,
 * schedules a copy job, raises ONLINE_AUTH_SUCCEEDED, then emits and completes; otherwise it ends
 * the stream with an error.
 */
package auth.datasource

import app.security2.TokenJobScheduler
import auth.token.TokenResultCodes
import auth.token.TokenStore
import auth.token.TokenVerifier
import auth.tokennetwork.ChallengeResolver
import authmanager.parse.RequestTokenResponseParser as TokenResponseParser
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.exceptions.TokenExpiredError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import logging.Logger
import okhttp3.RequestBody
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

internal class PrimaryOidcDataSource : TokenVerifier, AMLKoinComponent {

    private val tag = "PrimaryOidcNwDataSource"
    private val logger by inject<Logger>()
    private val tokenStore by inject<TokenStore>(named("primaryDBHelper"))
    private val challengeResolver by inject<ChallengeResolver>()
    private val logoutApi by inject<TokenResultCodes>()
    private val networkProvider by inject<AMLNetworkProvider>()
    private val tokenHandler by inject<TokenJobScheduler>()
    /**
     * Fetched eagerly with get during construction, unlike the lazy inject delegates above, so the
     * amlClientDependencyWrapper binding must already exist when this object is created.
     */
    private val clientDependency: IAMLClientDependency = get(named("amlClientDependencyWrapper"))

    override fun verifyCredentials(
        token: String,
        storeUrl: String
    ): Boolean {
        // The status is only logged when it is positive; the method returns true whatever value
        // comes back.
        val logoutStatus = logoutApi.checkStatus(token, storeUrl)
        if (logoutStatus > 0) {
            logger.debug(tag, "!@ logout from server ? $logoutStatus")
        }
        return true
    }

    override fun verifyToken(
        requestTokenResponse: RequestTokenResponse,
        storeUrl: String
    ): Boolean {
        throw UnsupportedOperationException()
    }


    override fun fetchToken(
        requestParamInternal: RequestParamInternal,
        response: Response<*>
    ): Observable<Result<*>> {
        throw UnsupportedOperationException()
    }

    override fun fetchTokenWithState(
        requestParamInternal: RequestParamInternal,
        response: Response<*>, accessToken: String
    ): Observable<Result<*>> {
        // The request inside resolveChallenge blocks the subscribing thread, so the scheduler the
        // caller subscribes on decides where the network call runs.
        return Observable.create {
            resolveChallenge(requestParamInternal, accessToken, it)
        }
    }

    override fun saveToken(
        requestParamInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        tokenStore.saveToken(requestParamInternal, requestTokenResponse)
    }

    internal fun processResponse(
        requestParamInternal: RequestParamInternal,
        response: Response<*>, emitter: ObservableEmitter<Result<*>>
    ) {
        val respCode = response.code()
        logger.debug(tag, "!@ processResponse response code $respCode")
        // Only exactly 200 is accepted; other success codes such as 201 or 204 take the
        // UnexpectedResponseCode branch.
        if (respCode == 200) {
            val challengeHost = requestParamInternal.authChallenge.servicerootHint
            // The body is turned into text with toString() and parsed together with the
            // challenge's servicerootHint.
            val tokenResponse =
                TokenResponseParser(response.body().toString(), challengeHost).parseResponse()
            // Steps run in this order: the token is saved and the copy job scheduled before the
            // client event and onNext fire. As a result, both have already been requested by the
            // time the client or subscriber reacts.
            if (tokenResponse.isTokenValid()) {
                saveToken(requestParamInternal, tokenResponse)
                tokenHandler.scheduleDsAuthCopy(
                    requestParamInternal.userInfo,
                    requestParamInternal.authChallenge,
                    requestParamInternal.storeUrl,
                    requestParamInternal.oldAuthChallenge,
                    tokenResponse
                )

                //Notify the client that online authentication succeeded
                clientDependency.onEvent(EventConstant.ONLINE_AUTH_SUCCEEDED)

                emitter.onNext(Result.Success(tokenResponse))
                emitter.onComplete()
            } else {
                // An invalid token still triggers checkStatus against the store URL before
                // TokenExpiredError is raised; the returned status is not used here.
                logoutApi.checkStatus(tokenResponse.token, requestParamInternal.storeUrl)
                emitter.tryOnError(TokenExpiredError())
            }
        } else {
            logger.debug(tag, "!@ unexpected response code $respCode")
            // The status code travels in the error; for example, a 401 reply ends the stream with
            // UnexpectedResponseCode(401).
            emitter.tryOnError(
                UnexpectedResponseCode(response.code())
            )
        }
    }

    private fun resolveChallenge(
        requestParamInternal: RequestParamInternal,
        accessToken: String,
        emitter: ObservableEmitter<Result<*>>
    ) {
        val authChallenge = requestParamInternal.authChallenge
        logger.debug(
            tag,
            "!@ onTokenFetchResponse, resolve for realm  " + authChallenge.realm + " "
        )
        // The body comes from the challenge alone, and the access token is used only to build the
        // Authorization header below.
        val requestVO: RequestBody = challengeResolver.requestBody(authChallenge)
        // Only the header length is logged, so the token itself never reaches the log.
        logger.debug(tag, "!@ Sending post resolve bearer request with auth header length " + accessToken.length)
        // execute() runs the call synchronously. An exception it throws escapes the
        // Observable.create lambda, which RxJava delivers to the subscriber as onError.
        val response = networkProvider.tokenFetchApi.postResolveAuthChallengeWithAuthorization(
            challengeResolver.authorizationHeader(accessToken),
            authChallenge.servicerootHint,
            requestVO
        ).execute()

        processResponse(requestParamInternal, response!!, emitter)
    }


}
