/*
 * Fetches a token by asking trusted apps over IPC, one after another, and stores the first reply
 * it gets. fetchToken returns a cold Observable: on subscribe it asks TrustedPackageChecker for
 * the package list, calls AppRequestClient.requestToken for each package in order, saves the first
 * non-null result through the injected TokenStore and emits it. If no package answers, it signals
 * NoDataError instead. The remaining TokenVerifier methods are not served by this source and
 * throw.
 */
package auth.datasource

import android.content.Context
import app.security2.AppRequestClient
import app.security2.TrustedPackageChecker
import auth.token.TokenStore
import auth.token.TokenVerifier
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import logging.Logger
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response
import io.reactivex.Observable

internal class PrimaryIpcDataSource : TokenVerifier, AMLKoinComponent {

    private val tag = "DSAuthPrimaryIPCDataSource"
    private val context by inject<Context>()
    /**
     * Resolved by the Koin qualifier primaryDBHelper, the same binding PrimaryOidcDataSource
     * injects, so tokens from both sources go to one store.
     */
    private val tokenStore by inject<TokenStore>(named("primaryDBHelper"))
    private val logger by inject<Logger>()
    private val networkApi by inject<AppRequestClient>()
    private val repository by inject<TrustedPackageChecker>()

    override fun verifyCredentials(
        token: String,
        storeUrl: String
    ): Boolean {
        throw UnsupportedOperationException()
    }

    override fun verifyToken(
        requestTokenResponse: RequestTokenResponse,
        storeUrl: String
    ): Boolean {
        throw UnsupportedOperationException()
    }

    override fun fetchTokenWithState(
        requestParamInternal: RequestParamInternal,
        response: Response<*>,
        accessToken: String
    ): Observable<Result<*>> {
        throw UnsupportedOperationException()
    }

    override fun fetchToken(
        requestParamInternal: RequestParamInternal,
        response: Response<*>
    ): Observable<Result<*>> {
        logger.debug(tag, "!@ triggering ipc data source...")
        // Nothing runs until subscription, and each new subscriber repeats the package lookup and
        // every request.
        return Observable.create {
            val dataSourcePackages = repository.getTrustedPackages(context)
            var result: Result<*>? = null
            // Ask each trusted app in turn until one of them returns a token
            for (packageName: String in dataSourcePackages) {
                logger.debug(tag, "!@ fetching from app $packageName")
                result = networkApi.requestToken(
                    requestParamInternal, packageName, "v1/token"
                )
                // The first non-null reply saves its token and ends the loop, so later packages
                // are not asked; with packages [a, b, c], where a returns null and b returns a
                // result, c is skipped.
                if (result != null) {
                    saveToken(
                        requestParamInternal,
                        (result as Result.Success<*>).data as RequestTokenResponse
                    )
                    break
                }
            }
            // When the package list is empty or every request returned null, result stays null and
            // the stream ends with NoDataError; tryOnError does not pass the error to the global
            // RxJava handler if the subscriber has already disposed.
            if (result != null) {
                it.onNext(result)
                it.onComplete()
            } else it.tryOnError(NoDataError())
        }

    }

    override fun saveToken(
        requestParamInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        tokenStore.saveToken(requestParamInternal, requestTokenResponse)
    }
}
