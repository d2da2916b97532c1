/*
 * Builds the executor for a request that has to be authenticated. It takes the store id from the
 * auth flags, gets the HTTP client kept for that store, and hands both to OkHttpAuthHandler.
 */
package app.auth2

import com.pelvaro.auth.DelegatingAuthMan
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import okhttp3.Request

class AuthenticatedRequest(wrapper: DelegatingAuthMan, params: AMParams.AMAuthFlags, request: Request,
                           createRequestError: ErrorType, executeRequestError: ErrorType):
    BaseRequestFactory(wrapper, params, request, createRequestError, executeRequestError) {
    private val clientProvider: HttpClientFactory = HttpClientProvider

    public override fun createExecutor(): ResultAction {
        val storeId = params.storeId
        // Requests for the same store id share one client, because HttpClientProvider caches
        // clients by id.
        val client = clientProvider.createHttpClient(storeId)
        return OkHttpAuthHandler(client, requestObject as Request, params,
            executeRequestError, AppDependencies())
    }
}
