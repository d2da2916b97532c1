package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

/**
 * The HTTP methods a request is built with.
 */
enum class RequestMethod {
    GET, DELETE, HEAD, OPTIONS, PATCH, POST, PUT
}
