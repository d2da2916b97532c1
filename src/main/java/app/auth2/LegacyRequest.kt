/*
 * Builds its executor by handing the stored Apache request and auth flags to
 * DelegatingAuthMan.executeRequest and wrapping the returned ResponseSource.
 */
package app.auth2

import com.pelvaro.auth.DelegatingAuthMan
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import org.apache.http.client.methods.HttpRequestBase

class LegacyRequest(
    wrapper: DelegatingAuthMan,
    params: AMParams.AMAuthFlags,
    httpRequest: HttpRequestBase,
    createRequestError: ErrorType,
    executeRequestError: ErrorType
) : BaseRequestFactory(
    wrapper,
    params,
    httpRequest,
    createRequestError,
    executeRequestError
) {

    override fun createExecutor(): ResultAction {
        // The cast holds because the constructor only accepts an HttpRequestBase as the request
        // object.
        return AuthManExecutor(wrapper.executeRequest(requestObject as HttpRequestBase,
            params)!!)
    }
}
