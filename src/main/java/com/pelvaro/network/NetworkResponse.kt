/*
 * Transport-level outcome of an HTTP call, flattened to primitives and JSON strings; errorJson
 * stays empty on success.
 */
package com.pelvaro.network

data class NetworkResponse(
    val result: Int,  // 0: Success (HttpRequestResult.SUCCESS), 1: Failed (HttpRequestResult.FAILED), 2: Cancelled (HttpRequestResult.CANCELLED)
    val code: Int,
    val headers: String, // JSON string of headers
    val body: String,
    val errorJson: String = ""
) {
    companion object {
        /**
         * A failure has no HTTP status, so code is 0, headers is an empty JSON object and body is
         * empty; only errorJson carries the detail.
         */
        fun createFailureResponse(errorJson: String): NetworkResponse {
            return NetworkResponse(
                result = HttpRequestResult.FAILED.ordinal,
                code = 0,
                headers = "{}",
                body = "",
                errorJson = errorJson
            )
        }
    }
}
