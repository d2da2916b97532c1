package com.pelvaro.authmanagerlite.data.model

/**
 * These are the HTTP methods to be used when making requests
 */
enum class RequestType {
    /**
     * Names match the HTTP method tokens, so name can be used as the method string.
     */
    GET,
    POST,
    HEAD,
    PUT,
    DELETE,
    OPTIONS,
    PATCH
}
