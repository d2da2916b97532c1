/*
 * Runs three AuthMan-backed HTTP exchanges for lease documents and the call-home post through one
 * shared singleton. Each method creates and executes its request via AMUtils, tagging create and
 * execute failures with their own ErrorType. It then checks the response's content type and
 * returns the response content as a stream. An AMException from the check or the copy goes to an
 * AMUtils log-and-throw helper. The download methods log the request, while the call-home post
 * logs the response.
 */
package com.pelvaro.client.Receiver.repository.authMan.api

import app.auth2.AuthManAdapter
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import http.client.CustomHttpGet
import http.client.CustomHttpPost

import java.io.InputStream

class ConnectionLeaseServiceApi {
    companion object {
        @JvmStatic
        val instance: ConnectionLeaseServiceApi
            get() = InstanceHolder.instance
    }

    /**
     * A Kotlin object is initialized by the JVM only on first access, so the single instance is
     * created lazily, when instance is first read.
     */
    private object InstanceHolder {
        val instance = ConnectionLeaseServiceApi()
    }

    @Throws(AMException::class)
    fun downloadLeasePropertiesDocument(wrapper: AuthManAdapter, params: AMParams.AMAuthFlags, httpGet: CustomHttpGet): InputStream? {
        // This call sits outside the try, so its AMExceptions propagate directly and skip
        // logRequestAndThrow.
        val response = AMUtils.createAndExecuteRequest(wrapper, params, httpGet,
                ErrorType.ERROR_LEASE_PROPERTIES_DOWNLOAD_CREATE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_LEASE_PROPERTIES_DOWNLOAD_EXECUTE_REQUEST_AUTHMAN_EXCEPTION)
        try {
            // Expects a JSON body; any other content type raises the RESPONSE_UNEXPECTED error.
            AMUtils.checkResponse(response, "application/json",
                    ErrorType.ERROR_LEASE_PROPERTIES_DOWNLOAD_RESPONSE_UNEXPECTED)
            return AMUtils.getContentStream(response,
                    ErrorType.ERROR_LEASE_PROPERTIES_DOWNLOAD_RESPONSE_COPY_EXCEPTION)
        }
        catch (amExc: AMException) {
            AMUtils.logRequestAndThrow(params, httpGet, response, amExc)
        }
        // Reached only if the logging helper returns rather than throws.
        return null
    }

    @Throws(AMException::class)
    fun downloadLeaseServiceDocument(wrapper: AuthManAdapter, params: AMParams.AMAuthFlags, httpGet: CustomHttpGet): InputStream? {
        val response = AMUtils.createAndExecuteRequest(wrapper, params, httpGet,
                ErrorType.ERROR_LEASE_SERVICE_DOWNLOAD_CREATE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_LEASE_SERVICE_DOWNLOAD_EXECUTE_REQUEST_AUTHMAN_EXCEPTION)
        try {
            // The service document must be XML, unlike the JSON properties document.
            AMUtils.checkResponse(response, "application/xml",
                    ErrorType.ERROR_LEASE_SERVICE_DOWNLOAD_RESPONSE_UNEXPECTED)
            return AMUtils.getContentStream(response,
                    ErrorType.ERROR_LEASE_SERVICE_DOWNLOAD_RESPONSE_COPY_EXCEPTION)
        }
        catch (amExc: AMException) {
            AMUtils.logRequestAndThrow(params, httpGet, response, amExc)
        }
        return null
    }

    @Throws(AMException::class)
    fun postCallHomePayload(wrapper: AuthManAdapter, params: AMParams.AMAuthFlags, httpPost: CustomHttpPost): InputStream? {
        val response = AMUtils.createAndExecuteRequest(wrapper, params, httpPost,
                ErrorType.ERROR_LEASE_CALL_HOME_CREATE_REQUEST_AUTHMAN_EXCEPTION,
                ErrorType.ERROR_LEASE_CALL_HOME_EXECUTE_REQUEST_AUTHMAN_EXCEPTION)
        try {
            AMUtils.checkResponse(response, "application/json",
                    ErrorType.ERROR_LEASE_CALL_HOME_RESPONSE_UNEXPECTED)
            return AMUtils.getContentStream(response,
                    ErrorType.ERROR_LEASE_CALL_HOME_RESPONSE_COPY_EXCEPTION)
        }
        catch (amExc: AMException) {
            // Uses the response-logging helper, unlike both download methods, which log the
            // request.
            AMUtils.logResponseAndThrow(params, httpPost, response, amExc)
        }
        return null
    }
}
