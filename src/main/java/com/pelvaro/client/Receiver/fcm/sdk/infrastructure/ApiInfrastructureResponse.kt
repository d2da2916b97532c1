package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

/**
 * The kind of HTTP reply, by status class.
 */
enum class ResponseType {
    Success, Informational, Redirection, ClientError, ServerError
}

/**
 * A reply of the push registration service: its status code and headers, plus the parsed data
 * (Success) or the error body (ClientError, ServerError).
 */
abstract class ApiInfrastructureResponse<T>(val responseType: ResponseType) {
    abstract val statusCode: Int
    abstract val headers: Map<String, List<String>>
}

class Success<T>(
    val data: T,
    override val statusCode: Int = -1,
    override val headers: Map<String, List<String>> = emptyMap()
) : ApiInfrastructureResponse<T>(ResponseType.Success)

class Informational<T>(
    val statusText: String,
    override val statusCode: Int = -1,
    override val headers: Map<String, List<String>> = emptyMap()
) : ApiInfrastructureResponse<T>(ResponseType.Informational)

class Redirection<T>(
    override val statusCode: Int = -1,
    override val headers: Map<String, List<String>> = emptyMap()
) : ApiInfrastructureResponse<T>(ResponseType.Redirection)

class ClientError<T>(
    val body: Any? = null,
    override val statusCode: Int = -1,
    override val headers: Map<String, List<String>> = emptyMap()
) : ApiInfrastructureResponse<T>(ResponseType.ClientError)

class ServerError<T>(
    val message: String? = null,
    val body: Any? = null,
    override val statusCode: Int = -1,
    override val headers: Map<String, List<String>>
) : ApiInfrastructureResponse<T>(ResponseType.ServerError)
