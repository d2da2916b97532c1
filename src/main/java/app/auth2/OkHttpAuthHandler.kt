/*
 * Adapts OkHttp Request and Response objects to the generic hooks of BaseAuthHandler, each
 * override forwarding to a private helper. Adding a header yields a new Request rather than
 * changing the given one, and the response needs no conversion because it already has the
 * handler's response type.
 */
package app.auth2

import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.sdk.auth.model.AuthRequest
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.net.URL

/**
 * Constructor arguments go straight to the base class, typed with OkHttpClient, Request and
 * Response.
 */
class OkHttpAuthHandler(
    okHttpClient: OkHttpClient,
    request: Request,
    params: AMParams.AMAuthFlags,
    executeRequestError: ErrorType,
    interactor: AppDependencies
) : BaseAuthHandler<OkHttpClient, Request, Response>(
    okHttpClient,
    request,
    params,
    executeRequestError,
    interactor
) {

    companion object {
        /**
         * Compared with request.method() by exact, case-sensitive string match.
         */
        private const val POST_METHOD = "POST"
        private const val HEAD_METHOD = "HEAD"
    }

    override fun requestHeaders(request: Request): HashMap<String, String> = getRequestHeaders(request)

    override fun execute(client: OkHttpClient, request: Request): Response? =
        executeCall(client, request)

    override fun readHeader(response: Response, header: String): String? = getHeaderValue(response, header)

    override fun requestBody(request: Request): RequestBody? = getRequestBody(request)

    override fun requestType(request: Request): AuthRequest.RequestType = getRequestType(request)

    override fun statusCode(response: Response): Int = getStatusCode(response)

    override fun requestUrl(request: Request): URL? = getRequestUrl(request)

    override fun withHeader(request: Request, header: String, value: String): Request? =
        addHeader(request, header, value)

    override fun processResponse(client: OkHttpClient, response: Response, exchange: okhttp3.ResponseBody?) =
        processResponse2(client, response, exchange)

    /**
     * toMultimap lists every value per header name, with names lowercased; Accept: a and Accept: b
     * become accept=[a, b], which is reduced to accept=a.
     */
    private fun getRequestHeaders(request: Request): HashMap<String, String> =
        request.headers().toMultimap().let { headerMap ->
            hashMapOf<String, String>().apply {
                headerMap.entries.forEach {
                    // Only the first value of each header is kept.
                    put(it.key, it.value[0])
                }
            }
        }

    /**
     * Runs the call synchronously on the current thread; network failures surface as IOException.
     */
    private fun executeCall(client: OkHttpClient, request: Request): Response =
        client.newCall(request).execute()

    /**
     * The !! throws when the response lacks the header, so no null is returned.
     */
    private fun getHeaderValue(response: Response, header: String): String = response.header(header)!!

    private fun getRequestBody(request: Request): RequestBody? = request.body()

    /**
     * Any method other than POST or HEAD, for example PUT or DELETE, maps to GET.
     */
    private fun getRequestType(request: Request): AuthRequest.RequestType = when (request.method()) {
        POST_METHOD -> AuthRequest.RequestType.POST
        HEAD_METHOD -> AuthRequest.RequestType.HEAD
        else -> AuthRequest.RequestType.GET
    }

    private fun getStatusCode(response: Response): Int = response.code()

    /**
     * Converts OkHttp's HttpUrl to java.net.URL.
     */
    private fun getRequestUrl(request: Request): URL = request.url().url()

    // Builds a copy of the request carrying the extra header.
    private fun addHeader(request: Request, header: String, value: String): Request =
        request.newBuilder().addHeader(header, value).build()

    /**
     * The response is returned as is, since it already is an OkHttp Response.
     */
    private fun processResponse2(client: OkHttpClient, response: Response, exchange: okhttp3.ResponseBody?): Response =
        response
}
