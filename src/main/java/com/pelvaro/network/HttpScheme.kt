/*
 * Pairs each supported scheme with its lower-case URL prefix text.
 */
package com.pelvaro.network

enum class HttpScheme(val scheme: String) {
    HTTP("http"),
    HTTPS("https")
}
