/*
 * Builds the user-agent string and raw HTTP/1.1 request text for GET and POST, and parses host,
 * port and status code out of URLs and status lines. Both request builders write the request line,
 * a Host header with explicit port, keep-alive and the caller's headers, then end the header block
 * with a blank line. POST also adds Content-Length and Content-Type, but only for those the caller
 * left out.
 */
package com.pelvaro.network

import android.os.Build
import android.util.Log
import java.net.URI
import java.net.URISyntaxException
import java.util.regex.Pattern

object HttpUtil {
    private val TAG = "HttpUtil"

    const val sAndroidName = " Android/"

    private const val sApplication = "CitrixReceiver/"

    // Suffix to identify the browser CWA capable
    private const val sCWACapable = " CWACapable"

    private val sAndroidVersion = Build.VERSION.RELEASE

    private val sDisplay = Build.DISPLAY

    val sCitrixVersion = "25.1.1"

    /**
     * Assembled once when the object is initialised, from the build's release and display strings;
     * getUserAgent renders the same text on each call.
     */
    private val sUserAgentRawBuilder: StringBuilder = StringBuilder(sApplication)
        .append(sCitrixVersion)
        .append(sAndroidName)
        .append(sAndroidVersion)
        .append(" ")
        .append(sDisplay)
        .append(sCWACapable)

    /**
     * Format a user agent tag to be used in HTTP(s) requests
     *
     * @return User agent to be sent in the HTTP header
     */
    fun getUserAgent(): String {
        return sUserAgentRawBuilder.toString()
    }

    fun createGetRequest(
        path: String?,
        hostName: String?,
        hostPortNumber: Int,
        headers: Map<String, String>? = null,
    ): String {

        // A null host or path yields an empty string rather than a partial request; POST also
        // treats a null payload this way.
        if (hostName == null || path == null) {
            return ""
        }

        val requestBuilder = StringBuilder()

        requestBuilder.append("GET $path HTTP/1.1\r\n")
        requestBuilder.append("Host: ${hostName}:${hostPortNumber}\r\n")
        requestBuilder.append("Connection: keep-alive\r\n")

        // Add custom headers
        headers?.forEach { (key, value) ->
            requestBuilder.append("$key: $value\r\n")
        }

        requestBuilder.append("\r\n")

        return requestBuilder.toString()
    }

    fun createPostRequest(
        path: String?,
        hostName: String?,
        hostPortNumber: Int,
        headers: Map<String, String>?,
        payload: String?,
    ): String {

        if (hostName == null || path == null || payload == null) {
            return ""
        }

        // Content-Length counts UTF-8 bytes, not characters: a payload of "é" gives 2.
        val postData = payload.toByteArray(Charsets.UTF_8)

        // Header names are compared ignoring case, so a caller's "content-length" suppresses the
        // default; a null header map counts as having neither header.
        val hasContentLength = headers?.keys?.any { it.equals("Content-Length", ignoreCase = true) }
            ?: false

        val hasContentType = headers?.keys?.any { it.equals("Content-Type", ignoreCase = true) }
            ?: false


        val requestBuilder = StringBuilder()

        requestBuilder.append("POST $path HTTP/1.1\r\n")
        requestBuilder.append("Host: ${hostName}:${hostPortNumber}\r\n")
        requestBuilder.append("Connection: keep-alive\r\n")

        // Add custom headers
        headers?.forEach { (key, value) ->
            requestBuilder.append("$key: $value\r\n")
        }

        if (!hasContentLength) {
            requestBuilder.append("Content-Length: ${postData.size}\r\n")
        }
        if (!hasContentType) {
            requestBuilder.append("Content-Type: application/x-www-form-urlencoded\r\n")
        }

        requestBuilder.append("\r\n")
        // The body is appended as the original string, and the whole request is returned as text,
        // not bytes.
        requestBuilder.append(payload)

        return requestBuilder.toString()
    }

    // Extract the hostName from the URL
    fun getHostName(url: String?): String? {
        // An empty URL is returned unchanged; a parse failure returns an empty string, while a URL
        // with no host gives null from URI.host.
        if (url != null && url.isEmpty()) {
            return  url
        }
        try {
            val uri = URI(url)
            return uri.host
        } catch (exception: URISyntaxException) {
            Log.e(TAG, "Exception occurred while parsing URL." + exception)
            return ""
        }
    }

    // Get Port from the URL
    fun getPort(url: String?): Int {

        val uri =
            try {
                URI(url)
            } catch (e: Exception) {
                Log.e(TAG, "Exception occurred while parsing URL: $e")
                return -1
            }

        val port = uri.port
        // If port is defined, return it
        if (port != -1) {
            return port
        }

        // determine default port based on scheme
        return when (uri.scheme?.lowercase()) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }

    /*
        Parse the status code from a HTTP status line: e.g HTTP/1.1 200 OK -> returns 200
     */
    fun parseHttpStatusCode(statusLine: String?): Int {
        if (statusLine.isNullOrEmpty()) return -1

        // Check if line starts with HTTP/
        val pattern = Pattern.compile("^http/[12](?:\\.\\d)?\\s+(\\d{3})", Pattern.CASE_INSENSITIVE)
        // The pattern is anchored at the start and ignores case: "http/2 404" gives 404, while
        // "HTTP/3 200" or "xHTTP/1.1 200" gives -1.
        val matcher = pattern.matcher(statusLine)

        return if (matcher.find()) {
            matcher.group(1)?.toIntOrNull() ?: -1
        } else {
            -1
        }
    }
}
