/*
 * Maps the five supported HTTP verbs to their upper-case wire names and back.
 */
package com.pelvaro.network

import java.util.Locale

enum class HttpMethod {
    Get,
    Post,
    Put,
    Patch,
    Delete;

    override fun toString(): String {
        return when (this) {
            Get -> "GET"
            Post -> "POST"
            Put -> "PUT"
            Patch ->"PATCH"
            Delete -> "DELETE"
        }
    }

    companion object {
        @JvmStatic
        fun fromString(method: String): HttpMethod? {
            // Upper-casing with Locale.ROOT makes the match case-insensitive whatever the device
            // locale, so "patch" yields Patch; any other verb yields null.
            return when (method.uppercase(Locale.ROOT)) {
                "GET" -> Get
                "POST" -> Post
                "PUT" -> Put
                "PATCH" -> Patch
                "DELETE" -> Delete
                else -> null
            }
        }
    }
}
