/*
 * Adapts the MDM SDK's HttpClient contract to the app's OkHttp stack. Each request's method is
 * mapped to the app's RequestMethod, the caller's headers and then the common headers are applied,
 * and the request is sent through the session manager using auth flags taken from the store. Every
 * outcome comes back as an HttpResponse and nothing is thrown. A non-success status carries an
 * exception alongside its real code, and a thrown error becomes code -1.
 */
package com.pelvaro.client.Receiver.mdm

import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.util.HttpRequestBuilder
import com.pelvaro.mdm.api.contracts.HttpMethod
import contracts.HttpClient
import contracts.HttpRequest
import contracts.HttpResponse
import app.factory.ServiceLocator
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class MdmCallbackAdapter(private val store: Store) : HttpClient {

    /**
     * Any HttpMethod not listed falls to the else branch, so PATCH and every other value become
     * RequestMethod.PATCH.
     */
    private fun toRequestMethod(method: HttpMethod): RequestMethod = when (method) {
        HttpMethod.GET ->     RequestMethod.GET
        HttpMethod.POST ->    RequestMethod.POST
        HttpMethod.HEAD ->    RequestMethod.HEAD
        HttpMethod.PUT ->     RequestMethod.PUT
        HttpMethod.DELETE ->  RequestMethod.DELETE
        HttpMethod.OPTIONS -> RequestMethod.OPTIONS
        else -> RequestMethod.PATCH
    }

    companion object Const

    private fun executeRequest(
        method: HttpMethod,
        request: HttpRequest,
        validateCertificate: Boolean
    ): HttpResponse {
        val sessionManager = ServiceLocator.getDataStore()
        // The auth flags combine this adapter's store nickname and cache key with the caller's
        // certificate-validation choice, and the session manager uses them when sending.
        val params = AMParams.AMAuthFlags().apply {
            setNickname(store.nickname)
            setCacheKey(store.cacheKey)
            setValidateCertificate(validateCertificate)
        }

        val body = request.body
        // A null body produces no RequestBody at all; a non-null body is sent with no media type.
        val requestBody = if (body != null) RequestBody.create(null, body) else null
        var e: Exception? = null

        val okHttpMethod = toRequestMethod(method)
        val urlString = request.url.toString()
        val requestBuilder: Request.Builder = HttpRequestBuilder().createRequestBuilder(okHttpMethod, urlString, requestBody)
        // Caller headers are added before addCommonHeaders runs, and addHeader appends rather than
        // replaces, so a name may end up with several values.
        request.headers?.forEach { (headerName: String, headerValue: String) ->
            requestBuilder.addHeader(headerName, headerValue)
        }
        try {
            val urlString = request.url.toString()
            val builder = HttpRequestBuilder().addCommonHeaders(urlString, null, requestBuilder).build()
            val response: Response = sessionManager.buildHttpRequest(params, builder)
            val code = response.code()
            val message = response.message()
            // Only the first value of each response header is kept
            val headers = response.headers().toMultimap().mapValues {
                val header = it.value
                header.first()
            }
            val body = response.body()?.bytes()
            // A non-success status still returns the real code, message, headers and body; for
            // example, a 404 yields code 404 plus an exception reading "Status 404 <message>".
            if (!response.isSuccessful) {
                e = Exception("Status ${response.code()} ${response.message()}")
            }
            return HttpResponse(code, message, headers, body, e)
        } catch (e: Exception) {
            // Any exception thrown while building, sending or reading the response becomes code -1
            // with empty headers and no body.
            return HttpResponse(-1, e.localizedMessage ?: "Unknown error", emptyMap(), null, e)
        }
    }

    /**
     * There is no dispatcher switch here, so the network call runs on whichever dispatcher invokes
     * execute.
     */
    override suspend fun execute(
        method: HttpMethod,
        request: HttpRequest,
        validateCertificate: Boolean
    ): HttpResponse = executeRequest(method, request, validateCertificate)
}
