package app.auth2

import com.pelvaro.auth.DelegatingAuthMan
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpRequestBase

/**
 * Implementers of this class bind all the relevant components
 * together into an auth handler.
 */
open class AuthRequestFactory(
    wrapper: DelegatingAuthMan,
    params: AMParams.AMAuthFlags,
    httpRequest: HttpRequestBase,
    createRequestError: ErrorType,
    executeRequestError: ErrorType
) : BaseRequestFactory(
    wrapper, params, httpRequest, createRequestError, executeRequestError
) {
    /**
     * Supplies the HTTP client for a store id.
     */
    protected val storeProvider: HttpClientFactory = HttpClientProvider


    /**
     * Builds a plain ApacheAuthHandler whose client is created for the store id in params.
     */
    override fun createExecutor(): BaseAuthHandler<ApacheHttpClient, HttpRequestBase, HttpResponse> {
        return ApacheAuthHandler(
            ApacheHttpClient(storeProvider.createHttpClient(params.storeId)),
            requestObject as HttpRequestBase,
            params,
            executeRequestError,
            AppDependencies()
        )
    }
}
