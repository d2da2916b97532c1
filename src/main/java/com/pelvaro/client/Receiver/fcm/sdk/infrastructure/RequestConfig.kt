package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

/**
 * One request of the push registration service: method, path below the base URL, headers and
 * query parameters.
 */
data class RequestConfig(
    val method: RequestMethod,
    val path: String,
    val headers: MutableMap<String, String> = mutableMapOf(),
    val query: MutableMap<String, List<String>> = mutableMapOf()
)
