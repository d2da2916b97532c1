/*
 * Runs one metadata POST through AMUtils and returns the response body as a stream. Any status
 * other than 200 is recorded in ConnectionLeaseWorker's shared error codes before the response is
 * checked for a JSON content type and copied out.
 */
package app.zalbelia

import app.auth2.AuthManAdapter
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import com.pelvaro.client.Receiver.shield.zalbelia.ConnectionLeaseWorker
import http.client.CustomHttpPost
import java.io.InputStream

class MetaDataStreamFetcher {
    fun fetch(wrapper: AuthManAdapter, params: AMParams.AMAuthFlags, httpPost: CustomHttpPost): InputStream? {
        val response = AMUtils.createAndExecuteRequest(wrapper, params, httpPost, ErrorType.ERROR_ZALBELIA_METADATA_REQUEST_ERROR, ErrorType.ERROR_ZALBELIA_METADATA_EXECUTE_ERROR)
        return try {
            val statusCode = response.statusLine.statusCode
            // The code is added before checkResponse runs, so it is recorded even when that check
            // throws.
            if (statusCode!=200) ConnectionLeaseWorker.getErrorCodes().add(statusCode)
            AMUtils.checkResponse(response, "application/json", ErrorType.ERROR_ZALBELIA_METADATA_RESPONSE_UNEXPECTED)
            AMUtils.getContentStream(response, ErrorType.ERROR_ZALBELIA_METADATA_RESPONSE_COPY_EXCEPTION)
        } catch (e: AMException) {
            // Null is returned only if logResponseAndThrow returns without throwing.
            AMUtils.logResponseAndThrow(params, httpPost, response, e)
            null
        }
    }
}
