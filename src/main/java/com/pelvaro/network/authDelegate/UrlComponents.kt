/*
 * Holds a URL as scheme, host, optional port, path and query map, and converts between that form
 * and a string. fromUrlString parses only http and https strings, rejects ports outside 1 to 65535
 * and splits the query with parseQueryParameters. toUrlString rebuilds the string and
 * percent-encodes each query key and value through urlEncode. combineBaseUrlAndPath parses a base
 * URL, joins a path onto its path with a single slash at the join, and prints it back.
 */
package com.pelvaro.network.authDelegate

import java.net.URLEncoder

data class UrlComponents(val scheme: String, val host: String, val path: String = "/",
                         val port: Int? = null, val queryParameters: Map<String, String> = emptyMap()) {

    companion object {
        private const val HTTP = "http"
        private const val HTTPS = "https"
        private const val MAX_PORT = 65535

        fun createHttp(host: String, path: String = "/", queryParameters: Map<String, String> = emptyMap(),
                       port: Int? = null): UrlComponents {
            return UrlComponents(HTTP, host, path, port, queryParameters)
        }

        fun createHttps(host: String, path: String = "/", queryParameters: Map<String, String> = emptyMap(),
                        port: Int? = null): UrlComponents {
            return UrlComponents(HTTPS, host, path, port, queryParameters)
        }

        fun fromUrlString(urlString: String): UrlComponents? {
            // The groups are scheme, host (up to '/', ':', '?' or '#'), digit port, path, and the
            // query with its leading '?'. Scheme matching is case-sensitive, and nothing may
            // follow the query, so a string with a '#' fragment does not match and null is
            // returned.
            val regex = Regex("^(https?)://([^/:?#]+)(?::(\\d+))?([^?#]*)?(\\?[^#]*)?$")
            val matchResult = regex.matchEntire(urlString) ?: return null

            val scheme = matchResult.groupValues[1]
            val host = matchResult.groupValues[2]
            val portStr = matchResult.groupValues[3]
            val pathStr = matchResult.groupValues[4]
            val queryStr = matchResult.groupValues[5]

            // Parse port; an unparsable port is treated as absent, an out-of-range one rejects the URL
            val port = if (portStr.isNotEmpty()) {
                // The port group holds only digits, so toIntOrNull fails only on overflow, e.g.
                // "99999999999", which leaves port null; ":0" or ":70000" make fromUrlString
                // return null.
                portStr.toIntOrNull().let { parsedPort ->
                    if (parsedPort != null && (parsedPort <= 0 || parsedPort > MAX_PORT)) {
                        return null
                    }
                    parsedPort
                }
            } else null

            // Parse path
            val path = if (pathStr.isEmpty()) "/" else pathStr

            // Parse query parameters
            val queryParameters = parseQueryParameters(queryStr)

            return UrlComponents(scheme, host, path, port, queryParameters)
        }

        private fun parseQueryParameters(query: String): Map<String, String>
        {
            if (query.isEmpty() || !query.startsWith("?"))
                return emptyMap()

            // Percent-escapes are not decoded; "a=b=c&flag&=x" gives a to "b=c" and flag to "",
            // drops the empty key, and a repeated key keeps its last value.
            return query.substring(1).split("&")
                .filter { it.isNotEmpty() }
                .mapNotNull { param ->
                    val parts = param.split("=", limit = 2)
                    val key = parts[0]
                    val value = if (parts.size > 1) parts[1] else ""
                    if (key.isNotEmpty()) key to value else null
                }
                .toMap()
        }

        fun combineBaseUrlAndPath(baseUrl: String, path: String): String {
            val components = fromUrlString(baseUrl) ?: return ""
            val basePath = components.path.trimEnd('/')
            val appendPath = path.trimStart('/')

            val combinedPath = if (basePath.isEmpty()) "/$appendPath" else "$basePath/$appendPath"
            return components.copy(path = combinedPath).toUrlString()
        }
    }

    /**
     * URLEncoder does form encoding, so spaces are turned into %20 instead of '+' and '~' is left
     * literal.
     */
    private fun urlEncode(value: String): String {
        return java.net.URLEncoder.encode(value, Charsets.UTF_8.name())
            .replace("+", "%20")
            .replace("%7E", "~")
    }

    fun toUrlString(): String {
        val stringBuilder = StringBuilder()

        stringBuilder.append("$scheme://$host")

        // The constructor does not check the port, so a value outside 1 to 65535 is left out of
        // the string rather than rejected.
        port?.let { portValue ->
            if (portValue > 0 && portValue <= MAX_PORT) {
                stringBuilder.append(":$portValue")
            }
        }

        if (path.isNotEmpty() && !path.startsWith("/")) {
            stringBuilder.append("/")
        }
        stringBuilder.append(path)

        if (queryParameters.isNotEmpty()) {
            stringBuilder.append("?")
            val queryString = queryParameters.map { (key, value) ->
                "${urlEncode(key)}=${urlEncode(value)}"
            }.joinToString("&")
            stringBuilder.append(queryString)
        }

        return stringBuilder.toString()
    }
}
