/*
 * Answers two questions about a store URL through use cases resolved from Koin by name: which
 * authentication type it uses, and what its discovery document contains. The
 * "urlHeaderUseCaseName" use case supplies the authentication type. Its emitted header value is
 * mapped by toAuthType, either by blocking on the first emission or through a callback. The
 * "discoveryUseCaseName" use case is asked for the discovery document with account fetching
 * enabled, and the result goes to a callback. Each call resolves its use case again, and the calls
 * share only the logger and log tag.
 */
package com.pelvaro.workspace.helper

import android.os.Looper
import android.os.NetworkOnMainThreadException
import com.pelvaro.workspace.helper.common.ErrorCode2
import com.pelvaro.workspace.helper.common.HelperException
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.common.ObservableUseCase2
import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocumentCallback
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IWHProvider
import com.pelvaro.workspace.helper.model.Result
import io.reactivex.observers.DisposableObserver
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class WorkspaceHelperProvider : HelperKoinComponent, IWHProvider {
    private val logger: ILogger by inject()
    private val logTag = "WHProvider"
    /**
     * Any non-blank header value maps to CIPDSAUTH whatever its content; null, "" or "   " map to
     * UNDEFINED.
     */
    private fun toAuthType(headerValue: String?): CtxStoreAuthType {
        return when {
            headerValue.isNullOrBlank() -> CtxStoreAuthType.UNDEFINED
            else -> CtxStoreAuthType.CIPDSAUTH
        }
    }

    override fun authenticationTypeForStoreSync(url: String): Result.Success<CtxStoreAuthType> {
        // blockingFirst below holds the calling thread until the header use case emits, so a call
        // from the main looper is logged and rejected with NetworkOnMainThreadException before any
        // work starts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            logger.error(logTag, "!@ Calling sync API on main thread")
            throw NetworkOnMainThreadException()
        }

        val headerFetchUseCase = get<ObservableUseCase2>(
            qualifier = named("urlHeaderUseCaseName"),
        )

        // Only the first emission is used. If the observable errors, blockingFirst rethrows that
        // error here, and if it completes without emitting, RxJava throws NoSuchElementException,
        // so callers get an exception rather than an UNDEFINED result.
        val headerValue = headerFetchUseCase.getObservable(url).blockingFirst() as String?
        val result = Result.Success(toAuthType(headerValue))
        return result
    }

    override fun doStoreDiscoveryForStoreURL(
        url: String,
        ctxStoreDiscoveryCallback: CtxStoreDiscoveryDocumentCallback,
    ) {
        val discoveryUseCase = get<ObservableUseCase2>(
            qualifier = named("discoveryUseCaseName"),
        )
        // Each emitted DiscoveryDocumentResult is passed to the callback wrapped in
        // Result.Success.
        discoveryUseCase.subscribe(
            DiscoveryDocumentParams(url = url, fetchAccount = true),
            object : DisposableObserver<Any>() {
                override fun onNext(value: Any) {
                    handleDocument(value as DiscoveryDocumentResult)
                }

                override fun onComplete() {
                    logger.info(logTag, "discovery use case completed")
                }

                override fun onError(e: Throwable) {
                    logger.info(logTag, "Discovery Use case failed:" + e.message)
                    var errorCode = ErrorCode2.UNKNOWN_ERROR
                    if (e is HelperException) {
                        errorCode = e.errorCode
                    }
                }

                // The !! means a result whose ctxStoreDiscoveryDocument is null throws here
                // instead of reaching the callback.
                private fun handleDocument(discoveryDocument: DiscoveryDocumentResult) {
                    ctxStoreDiscoveryCallback.onDiscoveryDocumentFetched(
                        Result.Success(
                            discoveryDocument.ctxStoreDiscoveryDocument!!,
                        ),
                    )
                    logger.info(logTag, "doc successfully fetched ")
                }
            },
        )
    }

    override fun authenticationTypeForStoreAsync(
        url: String,
        ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback,
    ) {
        val headerFetchUseCase = get<ObservableUseCase2>(
            qualifier = named("urlHeaderUseCaseName"),
        )
        headerFetchUseCase.subscribe(
            url,
            object : DisposableObserver<Any>() {
                override fun onNext(value: Any) {
                    // This cast throws ClassCastException if the header use case emits anything
                    // other than a String.
                    value as String
                    handleAuthType(value)
                }

                override fun onComplete() {
                    logger.info(logTag, "Auth type successfully completed. ")
                }

                // Failures reach the callback as a Success carrying UNDEFINED, so callers see the
                // same result as for a URL with no header value.
                override fun onError(e: Throwable) {
                    logger.info(logTag, "Unable to fetch auth type.")
                    ctxStoreAuthTypeCallback.onAuthTypeFetched(
                        Result.Success(
                            CtxStoreAuthType.UNDEFINED,
                        ),
                    )
                }

                // This runs once per emission, so a use case that emits several values notifies
                // the callback several times.
                private fun handleAuthType(result: String) {
                    logger.info(logTag, "Auth type successfully fetched. ")
                    ctxStoreAuthTypeCallback.onAuthTypeFetched(
                        Result.Success(
                            toAuthType(
                                result,
                            ),
                        ),
                    )
                }
            },
        )
    }
}
