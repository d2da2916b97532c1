/*
 * Outcome of an HTTP request, each constant carrying a numeric value.
 */
package com.pelvaro.network

enum class HttpRequestResult(val value: Int) {
    SUCCESS(0),
    FAILED(1),
    CANCELLED(2);
}
