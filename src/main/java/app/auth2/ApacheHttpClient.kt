/*
 * Adapts an OkHttpClient to the Apache HttpClient interface so Apache-style callers can run
 * requests through OkHttp. Every execute overload ends in the host/request/context variant, which
 * converts the Apache request into an OkHttp Request, runs it synchronously, and turns the OkHttp
 * Response back into a BasicHttpResponse. The host and context arguments play no part in the
 * conversion, so the request line's URI must be a full http or https URL that OkHttp can parse.
 * The handler overloads pass that response to the handler and then consume its entity.
 */
package app.auth2

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.Logger2
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.apache.http.HttpEntity
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.HttpHost
import org.apache.http.HttpRequest
import org.apache.http.HttpResponse
import org.apache.http.HttpVersion
import org.apache.http.client.HttpClient
import org.apache.http.client.ResponseHandler
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.conn.ClientConnectionManager
import org.apache.http.entity.InputStreamEntity
import org.apache.http.message.BasicHttpResponse
import org.apache.http.params.HttpParams
import org.apache.http.protocol.HttpContext

class ApacheHttpClient(private val client: OkHttpClient) : HttpClient {
    /**
     * Header names are compared case-insensitively against these two constants in both conversion
     * directions.
     */
    private val contentTypeHeader = "Content-Type"
    private val contentEncodingHeader = "Content-Encoding"
    private val logger: Logger2 = AppLogger
    private val logTag = "OkApacheClient"

    override fun execute(request: HttpUriRequest): HttpResponse {
        return execute(null, request, null)
    }

    override fun execute(request: HttpUriRequest, context: HttpContext): HttpResponse {
        return execute(null, request, context)
    }

    override fun execute(host: HttpHost, request: HttpRequest): HttpResponse {
        return execute(host, request, null)
    }

    /**
     * The call blocks the current thread until OkHttp returns a response or throws an IOException,
     * which propagates to the caller.
     */
    override fun execute(host: HttpHost?, request: HttpRequest, context: HttpContext?): HttpResponse {
        val okHttpRequest = toOkHttpRequest(request)
        val okResponse = client.newCall(okHttpRequest).execute()!!
        return toHttpResponse(okResponse)
    }

    override fun <T> execute(request: HttpUriRequest, handler: ResponseHandler<out T>): T {
        return execute(null, request, handler, null)
    }

    override fun <T> execute(
        request: HttpUriRequest,
        handler: ResponseHandler<out T>,
        context: HttpContext
    ): T {
        return execute(null, request, handler, context)
    }

    override fun <T> execute(
        host: HttpHost,
        request: HttpRequest,
        handler: ResponseHandler<out T>
    ): T {
        return execute(host, request, handler, null)
    }

    override fun <T> execute(
        host: HttpHost?,
        request: HttpRequest,
        handler: ResponseHandler<out T>,
        context: HttpContext?
    ): T {
        val response = execute(host, request, context)
        // The finally block drains the entity even when the handler throws, so the OkHttp body
        // stream behind it is not left open.
        try {
            return handler.handleResponse(response)
        } finally {
            consumeContentQuietly(response)
        }
    }

    /**
     * Any failure, including a response with no entity, is only logged, so it never hides the
     * handler's result or exception.
     */
    private fun consumeContentQuietly(response: HttpResponse) {
        try {
            response.entity.consumeContent()
        } catch (e: Throwable) {
            logger.logWarning(logTag, "!@ caught exception while consumeContentQuietly $e")
        }
    }

    /**
     * Builds the OkHttp request from the Apache method, URI and headers, attaching a body only for
     * entity-enclosing requests.
     */
    private fun toOkHttpRequest(apacheRequest: HttpRequest): Request {
        val builder = Request.Builder()
        val requestLine = apacheRequest.requestLine
        val method = requestLine.method
        builder.url(requestLine.uri)
        val headers = apacheRequest.allHeaders
        var requestBody: RequestBody? = null
        var contentType: String? = null // the Content-Type header goes to the request body, not to the headers
        for (header in headers) {
            val name = header.name
            // If several Content-Type headers are present, the last one is the one handed to the
            // body.
            if (contentTypeHeader.equals(name, true)) {
                contentType = header.value
            } else {
                builder.addHeader(name, header.value)
            }
        }
        // Non-entity requests such as GET keep a null body, which OkHttp requires for those
        // methods.
        if (apacheRequest is HttpEntityEnclosingRequest) {
            var entity: HttpEntity? = apacheRequest.entity
            if (entity != null) {
                requestBody = RequestBodyWrapper(entity, contentType)
                // OkHttp request bodies carry no encoding of their own, so the entity's
                // Content-Encoding is sent as an ordinary header.
                val contentEncoding = entity.contentEncoding
                if (contentEncoding != null) {
                    builder.addHeader(contentEncoding.name, contentEncoding.value)
                }
            } else {
                // An entity-enclosing request without an entity still gets an empty body, because
                // OkHttp rejects methods like POST or PUT with a null body.
                requestBody = RequestBody.create(null, ByteArray(0))
            }
        }
        builder.method(method, requestBody)
        return builder.build()
    }

    fun toHttpResponse(okHttpResponse: Response): HttpResponse {
        return toHttpResponseWithBody(okHttpResponse, null)
    }

    @Suppress("SENSELESS_COMPARISON")
    fun toHttpResponseWithBody(okHttpResponse: Response, okHttpResponseBody: ResponseBody?): HttpResponse {
        val status = okHttpResponse.code()
        val statusMessage = okHttpResponse.message()
        // The status line always reports HTTP/1.1, whatever protocol OkHttp actually used.
        val apacheResponse = BasicHttpResponse(HttpVersion.HTTP_1_1, status, statusMessage)
        var apacheEntity: InputStreamEntity? = null
        val responseBody = (okHttpResponseBody ?: okHttpResponse.body())
        if (responseBody != null) {
            try {
                // The OkHttp stream is wrapped without being read, and a content length of -1
                // marks an unknown length for both libraries. If the body can no longer be read,
                // the response is returned with no entity.
                apacheEntity = InputStreamEntity(responseBody.byteStream(), responseBody.contentLength())
            } catch (e: IllegalStateException) {
                logger.logWarning(logTag, "!@ caught exception while transforming response $e")
            }

        }
        apacheResponse.entity = apacheEntity

        val headers = okHttpResponse.headers()
        // Headers are copied in order, duplicates included. Content-Type and Content-Encoding are
        // also set on the entity, because Apache callers read them from the entity rather than
        // from the headers.
        for (index in 0 until headers.size()) {
            val headerName = headers.name(index)
            val headerValue = headers.value(index)
            apacheResponse.addHeader(headerName, headerValue)
            if (contentTypeHeader.equals(headerName, true)) {
                apacheEntity?.setContentType(headerValue)
            } else if (contentEncodingHeader.equals(headerName, true)) {
                apacheEntity?.setContentEncoding(headerValue)
            }
        }

        return apacheResponse
    }

    override fun getParams(): HttpParams {
        return params
    }

    override fun getConnectionManager(): ClientConnectionManager {
        throw UnsupportedOperationException()
    }
}
