package com.pelvaro.network.authDelegate

/**
 * A parsed URL, as the requests and the SOCKS tunnel hold it.
 */
class CtxUrl private constructor(private val urlComponents: UrlComponents) {

    fun getScheme(): String? = urlComponents.scheme

    fun getPath(): String? = urlComponents.path

    fun components(): UrlComponents = urlComponents

    companion object {
        /**
         * Null when the string is not an http or https URL that [UrlComponents.fromUrlString] reads.
         */
        @JvmStatic
        fun fromString(url: String): CtxUrl? = UrlComponents.fromUrlString(url)?.let { CtxUrl(it) }
    }
}
