/*
 * Runs an executor built by a subclass and reports failures as AMException. createExecutor runs
 * first under the creation error type, and its executor then runs under the execution error type,
 * so the reported type shows which stage failed. AuthManException and AMLException are logged
 * together with the request and the auth flags, then rethrown wrapped; other exceptions pass
 * through unchanged.
 */
package app.auth2

import com.pelvaro.auth.DelegatingAuthMan
import com.pelvaro.auth.exceptions.AuthManException
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import http.client.CustomHttpGet
import http.client.CustomHttpPost

abstract class BaseRequestFactory(
    val wrapper: DelegatingAuthMan,
    val params: AMParams.AMAuthFlags,
    val requestObject: Any?,
    private val createRequestError: ErrorType,
    val executeRequestError: ErrorType
) {

    abstract fun createExecutor(): ResultAction

    @Throws(AMException::class)
    fun execute(): Any? {
        // errorType changes only after createExecutor returns, so a failure while building the
        // executor is reported with createRequestError.
        var errorType = createRequestError
        try {
            val executr = createExecutor()
            errorType = executeRequestError
            return executr.execute()
        } catch (ex: AuthManException) {
            handleRequestFailure(ex, AMException(errorType, ex))
        } catch (ex: AMLException) {
            handleRequestFailure(ex, AMException(errorType, ex))
        }
        return null
    }

    /**
     * Logs the stack trace, request details for the two custom request types, and the auth flags,
     * then always throws the prepared exception.
     */
    private fun handleRequestFailure(ex: Exception, exception: AMException) {
        ex.printStackTrace()
        when (requestObject) {
            is CustomHttpGet -> AMUtils.logRequestInfo(requestObject)
            is CustomHttpPost -> AMUtils.logResponseInfo(requestObject)
        }
        AMUtils.logParamsInfo(params)
        throw exception
    }
}
