/*
 * Fetches the /endpoints list from the discovery service and returns it as an array parsed from
 * the response body. The only method builds a GET request: it starts from baseUrl, adds query
 * parameters, and merges defaultHeaders with this call's headers. It checks that Content-Type and
 * Accept are present, then sends the request through authManager with auth flags that carry this
 * client's storeId. The response is sorted into a redirection, informational, success,
 * client-error or server-error result. A success is returned as data, and a client or server error
 * is thrown as an exception.
 */
package com.pelvaro.client.Receiver.fcm.sdk.api

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ApiClient
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ApiInfrastructureResponse
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.Informational
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.Redirection
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestConfig
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ResponseType
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.Serializer
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ServerError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ServerException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.Success
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.isClientError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.isInformational
import com.pelvaro.client.Receiver.params.AMParams
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File

class DiscoveryApi(basePath: String = "http://localhost", storeId: String) : ApiClient(basePath, storeId) {

    /**
     * Requests GET /endpoints through the auth manager and returns the parsed response body.
     * @return kotlin.Array<kotlin.Any>
     */
    fun endpointsGet(): Array<Any> {
        val localVariableBody: kotlin.Any? = null
        val localVariableQuery: MutableMap<kotlin.String, kotlin.collections.List<kotlin.String>> = mutableMapOf()
        val localVariableHeaders: MutableMap<kotlin.String, kotlin.String> = mutableMapOf()
        localVariableHeaders["Accept"] = "application/xml"

        val localVariableConfig = RequestConfig(
                RequestMethod.GET,
                "/endpoints",
                localVariableHeaders,
                localVariableQuery
        )

        // create a new request builder
        val url = HttpUrl.parse(baseUrl)?.newBuilder()?: throw IllegalStateException("baseUrl is invalid.")

        // resolve the request config
        localVariableConfig.query.forEach { query ->
            query.value.forEach {
                url.addQueryParameter(query.key, it)
            }
        }

        // Map plus lets right-hand entries win on a key clash; for example, a default Accept of
        // application/json merged with this call's application/xml leaves application/xml.
        val headers = defaultHeaders + localVariableConfig.headers

        // This method never sets Content-Type, so it must come from defaultHeaders; a missing or
        // empty value throws before any request is built, even though a GET sends no body.
        if ((headers[ContentType] ?: "").isEmpty()) {
            throw IllegalStateException("Missing Content-Type header. This is required.")
        }
        if ((headers[Accept] ?: "").isEmpty()) {
            throw IllegalStateException("Missing Accept header. This is required.")
        }

        val requestContentType = headers[ContentType]?: ""
        // Dropping parameters and case means "Application/JSON; charset=UTF-8" becomes
        // "application/json", so the comparison with jsonMediaType ignores charset and letter
        // case.
        val mediaType = requestContentType.substringBefore(";").lowercase()
        val requestAccept = headers[Accept]?: ""
        val requestAcceptMediaType = requestAccept.substringBefore(";").lowercase()
        val localVariableBuilder: Request.Builder = Request.Builder().url(url.build())

        // request bodies are only serialized as JSON
        when(localVariableConfig.method) {
            RequestMethod.DELETE -> localVariableBuilder.delete()
            // Request.Builder uses GET by default, so nothing needs to be set; the config above
            // always uses GET, so the branches with a body are not reached here.
            RequestMethod.GET -> {}
            RequestMethod.HEAD -> localVariableBuilder.head()
            // PATCH, PUT and POST serialize the body with Moshi only when the request media type
            // matches jsonMediaType, and throw for any other type.
            RequestMethod.PATCH -> localVariableBuilder.patch(
                    if (mediaType == jsonMediaType) RequestBody.create(MediaType.parse(mediaType), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody)) else throw Exception("requestBody currently only supports JSON body and File body.")
            )
            RequestMethod.PUT -> localVariableBuilder.put(
                    if (mediaType == jsonMediaType) RequestBody.create(MediaType.parse(mediaType), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody)) else throw Exception("requestBody currently only supports JSON body and File body.")
            )
            RequestMethod.POST -> localVariableBuilder.post(
                    if (mediaType == jsonMediaType) RequestBody.create(MediaType.parse(mediaType), Serializer.moshi.adapter(Any::class.java).toJson(localVariableBody)) else throw Exception("requestBody currently only supports JSON body and File body.")
            )
            RequestMethod.OPTIONS -> localVariableBuilder.method("OPTIONS", null)
        }

        // addHeader appends rather than replaces, so the merged map must already hold one value
        // per name, which Map plus guarantees.
        headers.forEach { header ->
            localVariableBuilder.addHeader(header.key, header.value)
        }

        // The auth flags carry this client's storeId into authManager.buildHttpRequest, which
        // returns the Response handled below.
        val storeParams = AMParams.AMAuthFlags()
        storeParams.setStoreId(storeId)
        val request = localVariableBuilder.build()
        val localVariableResponse: Response = authManager.buildHttpRequest(storeParams, request)

        AppLogger.logVerbose(TAG, "Api client response: ${localVariableResponse.code()}: ${localVariableResponse.message()}")
        val localVariableResponseHeaders: MutableMap<kotlin.String, kotlin.collections.List<kotlin.String>> = localVariableResponse.headers().toMultimap()
        val localVariableStatusCode: Int = localVariableResponse.code()

        // The first matching branch wins, so redirects are classified before success; any status
        // that is not a redirect, informational, successful or client error becomes a ServerError.
        val apiResponse: ApiInfrastructureResponse<Array<Any>?> = when {
            localVariableResponse.isRedirect -> Redirection(
                    localVariableStatusCode,
                    localVariableResponseHeaders
            )
            localVariableResponse.isInformational() -> Informational(
                    localVariableResponse.message(),
                    localVariableStatusCode,
                    localVariableResponseHeaders
            )
            localVariableResponse.isSuccessful -> Success(
                    localVariableResponse.body()?.let {
                        if (Array<Any>::class.java == File::class.java) {
                            throw Exception("file response not supported")
                        }
                        if (Array<Any>::class == Unit::class) {
                            Unit as Array<Any>
                        } else {
                            // The response's own Content-Type takes priority, and the request's
                            // Accept media type is used only when that header is absent.
                            val responseContentType = localVariableResponse.headers()["Content-Type"] ?: requestAcceptMediaType
                            when {
                                // Moshi reads the JSON straight from the body source into an
                                // Array<Any>, with no intermediate string.
                                isJsonMime(responseContentType) -> Serializer.moshi.adapter(Array<Any>::class.java)
                                        .fromJson(localVariableResponse.body()?.source())
                                responseContentType.equals(String::class.java) -> localVariableResponse.body().toString() as Array<Any>
                                else -> TODO("Fill in more types!")
                            }
                        }
                    },
                    localVariableStatusCode,
                    localVariableResponseHeaders
            )
            localVariableResponse.isClientError() -> ClientError(
                    localVariableResponse.body()?.string(),
                    localVariableStatusCode,
                    localVariableResponseHeaders
            )
            else -> ServerError(
                    null,
                    localVariableResponse.body()?.string(),
                    localVariableStatusCode,
                    localVariableResponseHeaders
            )
        }

        // Only a Success result returns a value, and both error kinds end in an exception that
        // carries the status code and response headers.
        return when(apiResponse.responseType) {
          ResponseType.Success -> (apiResponse as Success<*>).data as Array<Any>
          ResponseType.Informational -> TODO()
          ResponseType.Redirection -> TODO()
          ResponseType.ClientError -> {
              val localVariableError = apiResponse as ClientError<*>
              // The error body text becomes the exception message, and "Client error" is used when
              // the body is null or not a String.
              throw ClientException(localVariableStatusCode, localVariableResponseHeaders, localVariableError.body as? kotlin.String ?: "Client error")
          }
          ResponseType.ServerError -> {
             val localVariableError = apiResponse as ServerError<*>
             throw ServerException(localVariableStatusCode, localVariableResponseHeaders, localVariableError.message ?: "Server error")
        } }
    }
}
