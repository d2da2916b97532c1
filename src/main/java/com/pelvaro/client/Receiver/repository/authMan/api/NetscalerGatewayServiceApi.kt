/*
 * Runs two HTTP GET calls through AMUtils: one fetches a web/SaaS policy document as a stream, the
 * other reads a session cookie from the Set-Cookie header. Each method first builds and executes
 * the request with AMUtils.createAndExecuteRequest, passing separate error types for the create
 * and execute steps. It then checks the response against an expected content type. Any AMException
 * raised while checking or reading the response is logged as a warning and handed to
 * AMUtils.logRequestAndThrow together with the request and response. Logger2 is supplied lazily by
 * Koin injection.
 */
package com.pelvaro.client.Receiver.repository.authMan.api

import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import app.auth2.AuthManAdapter
import http.client.CustomHttpGet
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.InputStream

class NetscalerGatewayServiceApi : KoinComponent {
    private val commonLazy: Logger2 by inject()

    private fun getLogger(): Logger2 {
        return commonLazy
    }

    private val logTag = "NetscalerGatewayServiceApi"

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    // Actual REST calls
    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    @Throws(AMException::class)
    fun downloadWebSaaSPolicyDocument(wrapper: AuthManAdapter, params: AMParams.AMAuthFlags, httpGet: CustomHttpGet, isSecurePolicyEnabled: Boolean): InputStream? {
        // Request creation or execution failures are reported under these two error types; this
        // call sits before the try, so its exceptions do not pass through the catch below.
        val httpResponse = AMUtils.createAndExecuteRequest(
            wrapper, params, httpGet,
            ErrorType.ERROR_WEB_SAAS_POLICY_CREATE_REQUEST_AUTHMAN_EXCEPTION,
            ErrorType.ERROR_WEB_SAAS_POLICY_EXECUTE_REQUEST_AUTHMAN_EXCEPTION
        )
        // Stays null if the response check fails and logRequestAndThrow returns instead of
        // throwing.
        var content: InputStream? = null
        try {
            // the policy comes as JSON, or as a JWT when secure policy is enabled
            if (!isSecurePolicyEnabled) {
                AMUtils.checkResponse(httpResponse, "application/json", ErrorType.ERROR_WEB_SAAS_POLICY_RESPONSE_UNEXPECTED)
                // The stream is read the same way in both branches; only the content type checked
                // just above differs.
                content = AMUtils.getContentStream(httpResponse, ErrorType.ERROR_WEB_SAAS_POLICY_RESPONSE_COPY_EXCEPTION)
            } else {
                AMUtils.checkResponse(httpResponse, "application/jwt", ErrorType.ERROR_WEB_SAAS_POLICY_RESPONSE_UNEXPECTED)
                content = AMUtils.getContentStream(httpResponse, ErrorType.ERROR_WEB_SAAS_POLICY_RESPONSE_COPY_EXCEPTION)
            }
        } catch (e: AMException) {
            getLogger().logWarning(logTag, "Got AMException inside downloadWebSaaSPolicyDocument()")
            // Passes the flags, request, response and original exception along so the failure is
            // logged with its request context.
            AMUtils.logRequestAndThrow(params, httpGet, httpResponse, e)
        }
        return content
    }

    fun getNGSSession(
        wrapper: AuthManAdapter,
        params: AMParams.AMAuthFlags,
        httpGet: CustomHttpGet
    ): String? {
        val httpResponse = AMUtils.createAndExecuteRequest(
            wrapper, params, httpGet,
            ErrorType.ERROR_NGS_CREATE_REQUEST_AUTHMAN_EXCEPTION,
            ErrorType.ERROR_NGS_EXECUTE_REQUEST_AUTHMAN_EXCEPTION
        )
        // A null result means the response carried no Set-Cookie header.
        var cookie: String? = null
        try {
            AMUtils.checkResponse(httpResponse, "text/plain", ErrorType.ERROR_NGS_RESPONSE_UNEXPECTED)
            // Only the first Set-Cookie header is read; any further cookies in the response are
            // ignored.
            val cookieHeader = httpResponse.getFirstHeader("Set-Cookie")
            if (cookieHeader != null) {
                // The whole header value is returned, including any cookie attributes after the
                // name-value pair.
                cookie = cookieHeader.getValue()
            }
        } catch (e: AMException) {
            getLogger().logWarning(logTag, "Got AMException inside getNGSSession()")
            AMUtils.logRequestAndThrow(params, httpGet, httpResponse, e)
        }
        return cookie
    }
}
