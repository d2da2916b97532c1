/*
 * Builds the handler for Apache requests, choosing SdkAuthHandler, which gets tokens from AuthSDK,
 * instead of the ApacheAuthHandler that the parent factory creates.
 */
package app.auth2

import com.pelvaro.auth.DelegatingAuthMan
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpRequestBase

/**
 * Binds dependencies together.
 */
class ApacheAuthRequestFactory(
    wrapper: DelegatingAuthMan,
    params1: AMParams.AMAuthFlags,
    httpRequest1: HttpRequestBase,
    createRequestError1: ErrorType,
    executeRequestError1: ErrorType
) : AuthRequestFactory(wrapper, params1, httpRequest1, createRequestError1, executeRequestError1) {
    /**
     * The client comes from storeProvider for the store id in params, and requestObject must be an
     * HttpRequestBase or the cast throws.
     */
    override fun createExecutor(): BaseAuthHandler<ApacheHttpClient, HttpRequestBase, HttpResponse> {
        return SdkAuthHandler(
            ApacheHttpClient(storeProvider.createHttpClient(params.storeId)),
            requestObject as HttpRequestBase,
            params,
            executeRequestError,
            AppDependencies()
        )
    }
}
