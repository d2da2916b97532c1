package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

/**
 * A 4xx reply of the push registration service, with its status code and headers.
 */
open class ClientException(
    val statusCode: Int = -1,
    val headers: Map<String, List<String>> = emptyMap(),
    message: String? = null
) : RuntimeException(message)

/**
 * A 5xx (or otherwise unexpected) reply of the push registration service.
 */
open class ServerException(
    val statusCode: Int = -1,
    val headers: Map<String, List<String>> = emptyMap(),
    message: String? = null
) : RuntimeException(message)
