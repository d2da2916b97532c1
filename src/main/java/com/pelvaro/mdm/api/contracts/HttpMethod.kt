package com.pelvaro.mdm.api.contracts

/**
 * HTTP Method enumeration
 */
enum class HttpMethod {
    GET,    // Get operation
    HEAD,   // Head operation
    POST,   // Post operation
    PUT,    // Put operation
    /**
     * Constants run from GET to PATCH in declaration order.
     */
    DELETE, // Delete Operation
    OPTIONS,// Options Operation
    TRACE,  // Trace Operation
    PATCH,  // Patch Operation
}
