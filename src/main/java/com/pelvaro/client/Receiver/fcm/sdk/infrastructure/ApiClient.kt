package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

import app.auth2.AuthServiceClient
import app.factory.ServiceLocator
import com.pelvaro.client.Receiver.params.AMParams
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.util.Locale

/**
 * Base of the push registration APIs: builds each request from a RequestConfig below baseUrl,
 * sends it through the auth manager with the credentials of the store storeId names, and maps the
 * reply by its status class.
 */
open class ApiClient(var baseUrl: String, val storeId: String) {
    companion object {
        const val TAG = "ApiClient"
        const val ContentType = "Content-Type"
        const val Accept = "Accept"
        const val jsonMediaType = "application/json"

        val defaultHeaders: Map<String, String> = mapOf(ContentType to jsonMediaType, Accept to jsonMediaType)

        /** The language tag sent as Citrix-Locale and as the device's language setting. */
        fun getLocale(): String = Locale.getDefault().toLanguageTag()
    }

    val locale: String get() = getLocale()

    val authManager: AuthServiceClient get() = ServiceLocator.getDataStore()

    /** True for application/json and any +json type, parameters and case aside. */
    fun isJsonMime(mime: String?): Boolean {
        val type = mime?.substringBefore(";")?.trim()?.lowercase() ?: return false
        return type == jsonMediaType || type.endsWith("+json")
    }

    /**
     * Sends the request; a body goes out as JSON. The headers of the config replace the default
     * ones of the same name.
     */
    fun execute(requestConfig: RequestConfig, body: Any?): Response {
        val url = HttpUrl.parse(baseUrl.trimEnd('/') + requestConfig.path)?.newBuilder()
            ?: throw IllegalStateException("baseUrl is invalid.")
        requestConfig.query.forEach { (name, values) -> values.forEach { url.addQueryParameter(name, it) } }
        val headers = defaultHeaders + requestConfig.headers
        val mediaType = MediaType.parse(headers[ContentType] ?: jsonMediaType)
        val requestBody = {
            RequestBody.create(mediaType, if (body == null) "" else Serializer.moshi.adapter(body.javaClass).toJson(body))
        }
        val builder = Request.Builder().url(url.build())
        when (requestConfig.method) {
            RequestMethod.GET -> builder.get()
            RequestMethod.DELETE -> builder.delete()
            RequestMethod.HEAD -> builder.head()
            RequestMethod.OPTIONS -> builder.method("OPTIONS", null)
            RequestMethod.PATCH -> builder.patch(requestBody())
            RequestMethod.POST -> builder.post(requestBody())
            RequestMethod.PUT -> builder.put(requestBody())
        }
        headers.forEach { (name, value) -> builder.addHeader(name, value) }
        val flags = AMParams.AMAuthFlags()
        flags.setStoreId(storeId)
        return authManager.buildHttpRequest(flags, builder.build())
    }

    /**
     * A successful reply is parsed as T (Unit discards the body); error replies keep their body
     * text.
     */
    inline fun <reified T : Any> request(requestConfig: RequestConfig, body: Any? = null): ApiInfrastructureResponse<T?> =
        execute(requestConfig, body).use { response ->
            val statusCode = response.code()
            val headers = response.headers().toMultimap()
            when {
                response.isRedirect -> Redirection(statusCode, headers)
                response.isInformational() -> Informational(response.message(), statusCode, headers)
                response.isSuccessful -> Success(
                    if (T::class == Unit::class) Unit as T
                    else response.body()?.source()?.let { Serializer.moshi.adapter(T::class.java).fromJson(it) },
                    statusCode,
                    headers
                )
                response.isClientError() -> ClientError(response.body()?.string(), statusCode, headers)
                else -> ServerError(response.message(), response.body()?.string(), statusCode, headers)
            }
        }
}
