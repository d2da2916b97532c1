/*
 * Adapts Apache HttpClient types to the generic hooks of BaseAuthHandler, so the shared auth flow
 * can read headers, body, method, URL and status from an HttpRequestBase and its HttpResponse.
 * Each override forwards to a private helper that does the Apache-specific work. Headers are set
 * by changing the request in place, and processResponse builds an HttpResponse from an OkHttp
 * response and body through the client.
 */
package app.auth2

import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.sdk.auth.model.AuthRequest
import http.client.CustomHttpHead
import http.client.CustomHttpPost
import java.net.URL
import okhttp3.RequestBody
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpRequestBase

/**
 * Open so that SdkAuthHandler can reuse these adapters and override only authenticate; the
 * constructor arguments go straight to the base class.
 */
open class ApacheAuthHandler(
    private val okApacheClient: ApacheHttpClient,
    private val httpRequest: HttpRequestBase,
    private val amlParams1: AMParams.AMAuthFlags,
    val executeError1: ErrorType,
    private val interactor1: AppDependencies
) :
    BaseAuthHandler<ApacheHttpClient, HttpRequestBase, HttpResponse>(
        okApacheClient,
        httpRequest,
        amlParams1,
        executeError1,
        interactor1
    ) {
    /**
     * Header name that getRequestBody looks up to find the body's media type.
     */
    private val contentTypeHeader = "Content-Type"


    override fun requestHeaders(request: HttpRequestBase): HashMap<String, String> =
        getRequestHeaders(request)

    override fun execute(client: ApacheHttpClient, request: HttpRequestBase): HttpResponse? =
        executeCall(client, request)

    override fun readHeader(response: HttpResponse, header: String): String? =
        getHeaderValue(response, header)

    override fun requestBody(request: HttpRequestBase): RequestBody? = getRequestBody(request)

    override fun requestType(request: HttpRequestBase): AuthRequest.RequestType =
        getRequestType(request)

    override fun statusCode(response: HttpResponse): Int = getStatusCode(response)

    override fun requestUrl(request: HttpRequestBase): URL? = getRequestUrl(request)

    override fun withHeader(request: HttpRequestBase, header: String, value: String): HttpRequestBase? =
        setRequestHeader(request, header, value)

    override fun processResponse(
        client: ApacheHttpClient,
        response: okhttp3.Response,
        exchange: okhttp3.ResponseBody?
    ): HttpResponse = processResponse3(client, response, exchange)

    /**
     * Folds every header into one map, so for a repeated name the last value overwrites earlier
     * ones: Accept: a then Accept: b gives {Accept=b}.
     */
    private fun getRequestHeaders(request: HttpRequestBase): HashMap<String, String> =
        request.allHeaders.asIterable().fold(hashMapOf<String, String>()) { map, it ->
            map[it.name] = it.value
            map
        }

    private fun executeCall(client: ApacheHttpClient, request: HttpRequestBase): HttpResponse =
        client.execute(request)

    /**
     * When the response lacks the header, getFirstHeader gives null and reading value throws, so
     * no null is returned.
     */
    private fun getHeaderValue(response: HttpResponse, header: String): String =
        response.getFirstHeader(header).value

    /**
     * Wraps the request entity as a body when the request carries one and a content type.
     */
    private fun getRequestBody(request: HttpRequestBase): RequestBody? {
        val httpEntityEnclosingRequest = request as? HttpEntityEnclosingRequest
        val httpEntity = httpEntityEnclosingRequest?.entity
        val contentHeader = request.getFirstHeader(contentTypeHeader)
        // All three are needed: a GET is not entity-enclosing, and a POST with an entity but no
        // Content-Type header still yields null.
        if (
            httpEntityEnclosingRequest != null &&
            httpEntity != null &&
            contentHeader != null
        ) {
            return RequestBodyWrapper(
                httpEntity,
                contentHeader.value
            )
        }
        return null
    }

    /**
     * Checked by concrete subclass, so any request that is neither CustomHttpHead nor
     * CustomHttpPost is reported as GET.
     */
    private fun getRequestType(request: HttpRequestBase): AuthRequest.RequestType = when (request) {
        is CustomHttpHead -> AuthRequest.RequestType.HEAD
        is CustomHttpPost -> AuthRequest.RequestType.POST
        else -> AuthRequest.RequestType.GET
    }

    private fun getStatusCode(response: HttpResponse): Int =
        response.statusLine.statusCode

    /**
     * URI.toURL throws for a relative URI, so the request must hold an absolute address.
     */
    private fun getRequestUrl(request: HttpRequestBase): URL = request.uri.toURL()

    /**
     * setHeader replaces any existing headers of that name on this same object, and the instance
     * passed in is returned.
     */
    private fun setRequestHeader(request: HttpRequestBase, header: String, value: String): HttpRequestBase {
        request.setHeader(header, value)
        return request
    }

    private fun processResponse3(
        client: ApacheHttpClient,
        response: okhttp3.Response,
        exchange: okhttp3.ResponseBody?
    ): HttpResponse = client.toHttpResponseWithBody(response, exchange)
}
