/*
 * Resolves an auth challenge for a token request and turns it into a token stream from a db-backed
 * or network-backed TokenService. The challenge comes first from the request's challenge header,
 * then from the db service, then from the network service, whose result is also handed to the db
 * service. Both public entry points switchMap each challenge into requestTokenForChallenge, which
 * picks a path by challenge type. Both also turn UnexpectedResponse errors into a FailureResponse
 * item and subscribe on the injected IO scheduler.
 */
package auth.datasource

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Scheduler
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedChallengeReason
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponse
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import logging.Logger2
import org.koin.core.inject
import org.koin.core.qualifier.named
import authmanager.parse.AuthChallengeParser
import auth.token.TokenRequestSource
import auth.token.TokenService
import auth.tokennetwork.ChallengeResolver

internal class DSAuthTokenRepository : AMLKoinComponent, TokenRequestSource {
    private val tag = "DSAuthTokenRepository"
    /**
     * Both the db-then-network challenge fallback and each public entry point subscribe on this
     * scheduler.
     */
    private val scheduler: Scheduler by inject(named("schedulerIO"))
    private val logger: Logger2 by inject()
    /**
     * Used only by sanitizedChallengeRequest, to check and rewrite a challenge's service root
     * hint.
     */
    private val urlHelper: ChallengeResolver by inject()

    private fun emitChallengeFromRequest(
        tokenRequest: TokenRequestParams,
        emitter: ObservableEmitter<AuthChallenge>
    ) {
        // Emits one challenge and then completes, or fails with NoDataError when the header is
        // null or parses to an invalid challenge. Only AMLException is caught here. tryOnError
        // keeps an error from reaching the global handler once the subscriber has disposed.
        try {
            val challenge = tokenRequest.authChallengeHeaderString?.let {
                val parser = AuthChallengeParser()
                // The raw header value is parsed together with the request URL as a string.
                parser.parse(it, tokenRequest.url.toString())
            }

            if (challenge != null && challenge.isValid()) {
                logger.d(tag, "!@ Auth Challenge found from request params")
                emitter.onNext(challenge)
                emitter.onComplete()
            } else {
                logger.d(tag, "!@ Could not find valid auth challenge from request params")
                emitter.tryOnError(NoDataError())
            }
        } catch (e: AMLException) {
            logger.i(tag, "!@ Error parsing auth challenge $e")
            emitter.tryOnError(e)
        }
    }


    fun createTokenFromHeader(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
        // Parsing is deferred until subscription, so every subscriber parses the header again.
        return Observable.create { emitter ->
            emitChallengeFromRequest(tokenRequest, emitter)
        }
    }

    /**
     * Chooses a token path from challengeType(): 0 reads the db service first, 1 clears the stored
     * token, 2 and 3 remove the stored service config for storeUrl, and any other value fails with
     * UnexpectedChallengeReason. For 1, 2 and 3, the clearing or removal is called as soon as this
     * method runs, before anyone subscribes.
     */
    fun requestTokenForChallenge(
        requestParamInternal: RequestParamInternal,
        dbDataSourceSecondary: TokenService,
        networkDataSourceSecondary: TokenService,
        useNetworkFallback: Boolean = true
    ): Observable<out Any> {
        val challenge = requestParamInternal.authChallenge
        logger.d(
            tag,
            "  requestTokenForAuthChallenge for realm ${challenge.realm} , ${challenge.reason} "
        )
        return when (challenge.challengeType()) {
            0 -> {
                // First fetch from DB and emit if found
                dbDataSourceSecondary.requestServiceToken(requestParamInternal).onErrorResumeNext { error: Throwable ->
                    if (useNetworkFallback == true && error is NoDataError)
                        // Example: the db fails with NoDataError and useNetworkFallback is true,
                        // so the network request takes the place of the db result.
                        networkDataSourceSecondary.requestServiceToken(requestParamInternal)
                    else {
                        // Without fallback, a NoDataError becomes a generic AMLException, and any
                        // other db error passes through unchanged.
                        if (error is NoDataError)
                            Observable.error(
                                AMLException("No token in db")
                            )
                        else
                            Observable.error(error)
                    }
                }
            }
            1 -> {
                logger.i(tag, "!@ discarding token...")
                dbDataSourceSecondary.clearServiceToken(requestParamInternal)
                // With fallback off, the token stays cleared and the stream fails.
                if (useNetworkFallback == true)
                    networkDataSourceSecondary.requestServiceToken(requestParamInternal)
                else
                    Observable.error(
                        AMLException("Discarding token from db")
                    )
            }
            2, 3 -> {
                logger.i(tag, "!@ discarding token family...")
                dbDataSourceSecondary.removeServiceConfig(requestParamInternal.storeUrl)
                // With fallback off, the config stays removed and the stream fails.
                if (useNetworkFallback == true) {
                    networkDataSourceSecondary.requestServiceToken(requestParamInternal)
                } else
                    Observable.error(
                        AMLException("Discarding token family from db")
                    )
            }
            else -> {
                Observable.error(UnexpectedChallengeReason("Unexpected challenge reason ${challenge.reason}"))
            }
        }
    }

    /**
     * Builds a RequestParamInternal for each challenge from the request's url, storeUrl, userId
     * and showAuthPrompt. switchMap disposes any pending token request when a later challenge
     * arrives.
     */
    private fun challengeRequestFlow(
        observable: Observable<AuthChallenge>,
        repository: DSAuthTokenRepository,
        tokenRequest: TokenRequestParams,
        dbDataSource: TokenService,
        networkDataSource: TokenService,
        useNetworkFallback: Boolean
    ): Observable<Any> =
        observable.switchMap { challenge1 ->
            repository.requestTokenForChallenge(
                RequestParamInternal(
                    tokenRequest.url,
                    tokenRequest.storeUrl,
                    challenge1,
                    tokenRequest.userId,
                    showAuthPrompt = tokenRequest.showAuthPrompt
                ),
                dbDataSource,
                networkDataSource,
                useNetworkFallback
            )
        }

    private fun sanitizedChallengeRequest(
        observable: Observable<AuthChallenge>,
        repository: DSAuthTokenRepository,
        tokenRequest: TokenRequestParams,
        dbDataSource: TokenService,
        networkDataSource: TokenService
    ): Observable<Any> =
        observable.switchMap { challenge1 ->
            val sanitizedChallenge: AuthChallenge
            // Only the service root hint is replaced; realm, template, reason and locations are
            // copied into a new AuthChallenge.
            if (repository.urlHelper.needsSanitizing(challenge1.servicerootHint)) {
                repository.logger.i(
                    repository.tag,
                    "!@ sanitizing service hint url ${challenge1.servicerootHint}"
                )
                sanitizedChallenge = AuthChallenge(
                    challenge1.realm, challenge1.reqtokentemplate, challenge1.reason,
                    challenge1.locations, repository.urlHelper.sanitize(challenge1.servicerootHint)
                )
            } else
                sanitizedChallenge = challenge1
            // Network fallback keeps its default of true on this path.
            repository.requestTokenForChallenge(
                RequestParamInternal(
                    tokenRequest.url,
                    tokenRequest.storeUrl,
                    sanitizedChallenge,
                    tokenRequest.userId,
                    showAuthPrompt = tokenRequest.showAuthPrompt
                ),
                dbDataSource,
                networkDataSource
            )
        }

    /**
     * Takes the auth challenge from the request header, else from the db, else from the network;
     * a challenge fetched from the network is stored in the db.
     */
    fun requestTokenWithFallback(
        dbDataSourceSecondary: TokenService,
        networkDataSourceSecondary: TokenService,
        tokenRequest: TokenRequestParams
    ): Observable<AuthChallenge> {

        // Each step runs only when the one before it fails. Any header failure leads to the db
        // lookup, and any db failure leads to the network lookup.
        return createTokenFromHeader(tokenRequest)
            .onErrorResumeNext { error: Throwable ->
                dbDataSourceSecondary.fetchServiceToken(tokenRequest)
                    .onErrorResumeNext { dbError: Throwable ->
                        networkDataSourceSecondary.fetchServiceToken(tokenRequest)
                            .doOnNext {
                                // The network challenge goes to the db service, keyed by the
                                // request URL string, before it reaches downstream.
                                dbDataSourceSecondary.handleServiceChallenge(
                                    UrlChallengeParamInternal(
                                        tokenRequest.url.toString(),
                                        it
                                    )
                                )
                            }
                    }.subscribeOn(scheduler)
            }
    }


    /**
     * Resolves the auth challenge and requests a token for it; the network is only asked
     * for the token when [useNetworkFallback] is set.
     * An unexpected response is returned as a failure result.
     */
    @SuppressWarnings("unchecked")
    override fun getTokenForRequest(
        tokenRequest: TokenRequestParams,
        useNetworkFallback: Boolean
    ): Observable<RequestTokenResponse> {

        // Both services are looked up from Koin on each call rather than injected once.
        val networkDataSource =
            this.getKoin().get<TokenService>(named("secondaryTokenNwkDataSourceName"))
        val dbDataSource = this.getKoin().get<TokenService>(named("secondaryDbDataSourceName"))
        logger.d(tag, "!@ requested token for store url ${tokenRequest.storeUrl} for resource  ${tokenRequest.url}")

        // The stream is typed Any, because its items come either from TokenService calls or from
        // the error mapper, so it is cast to fit the interface.
        return challengeRequestFlow(
            requestTokenWithFallback(dbDataSource, networkDataSource, tokenRequest),
            this,
            tokenRequest,
            dbDataSource,
            networkDataSource,
            useNetworkFallback
        ).onErrorResumeNext(ErrorResultMapper::mapError).subscribeOn(scheduler) as Observable<RequestTokenResponse>
    }

    /**
     * Resolves the auth challenge, sanitizing its service root hint when needed, and requests
     * a token for it with network fallback.
     * An unexpected response is returned as a failure result.
     */
    override fun getDefaultToken(tokenRequest: TokenRequestParams): Observable<RequestTokenResponse> {
        val networkDataSource =
            this.getKoin().get<TokenService>(named("secondaryTokenNwkDataSourceName"))
        val dbDataSource = this.getKoin().get<TokenService>(named("secondaryDbDataSourceName"))

        // Same chain as getTokenForRequest, except that the hint may be sanitized and network
        // fallback is always on.
        return sanitizedChallengeRequest(
            requestTokenWithFallback(dbDataSource, networkDataSource, tokenRequest),
            this,
            tokenRequest,
            dbDataSource,
            networkDataSource
        ).onErrorResumeNext(ErrorResultMapper2::mapError).subscribeOn(scheduler) as Observable<RequestTokenResponse>
    }


    /**
     * Turns an UnexpectedResponse into a single FailureResponse item with its response, response
     * body and error body, and ends the stream normally. Every other error is re-emitted.
     */
    private object ErrorResultMapper {
        fun mapError(error: Throwable): Observable<Any> {
            return if (error is UnexpectedResponse) {
                Observable.just(
                    Result.FailureResponse<Any>(
                        error.response, error.responseBody, error.errorBody
                    )
                )

            } else {
                Observable.error(error)
            }

        }
    }

    /**
     * Same mapping as ErrorResultMapper, used by getDefaultToken.
     */
    private object ErrorResultMapper2 {
        fun mapError(error: Throwable): Observable<Any> {
            return if (error is UnexpectedResponse) {
                Observable.just(
                    Result.FailureResponse<Any>(
                        error.response, error.responseBody, error.errorBody
                    )
                )

            } else {
                Observable.error(error)
            }

        }
    }
}
