/*
 * Sends HTTP GET and POST requests through a SOCKS5 tunnel and hands each result to a native
 * completion callback. establishTunnel opens a TLS socket to the SOCKS server, runs the SOCKS5
 * connect with the STA ticket and, for HTTPS, wraps the result in a second TLS layer. The socket
 * is stored and tunnelDeferred is completed. performSocksRequest waits on that deferred, writes
 * the request, parses the status line, headers and body, and reports through invokeCallback. A
 * mutex serialises tunnel setup and resetConnection, and every request shares the one socket pair
 * until a reset.
 */
package com.pelvaro.network.socks

import android.content.Context
import android.util.Log

import com.pelvaro.cck.CCK
import com.pelvaro.cck.jce.CitrixJCE
import com.pelvaro.cck.jsse.CitrixJSSE
import com.pelvaro.cck.jsse.keystore.CitrixKeyChain
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory
import com.pelvaro.client.io.net.ip.Authenticator
import com.pelvaro.client.io.net.ip.HostPort
import com.pelvaro.hdx.client.io.net.ip.proxy.Socks5Proxy as SOCKSv5Proxy
import com.pelvaro.network.CtxAsynchronousTransaction
import com.pelvaro.network.CtxNativeCompletionHandler
import com.pelvaro.network.HttpMethod
import com.pelvaro.network.HttpRequestResult
import com.pelvaro.network.HttpScheme
import com.pelvaro.network.HttpUtil
import com.pelvaro.network.NetworkResponse
import com.pelvaro.network.authDelegate.CtxUrl
import com.pelvaro.util.CtxError

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.Security

import javax.net.ssl.SSLSocket

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Construct, call establishTunnel, then call performSocksRequest as often as needed. The scheme of
 * httpRequestUrl is fixed at construction and decides which of the two sockets every later call
 * uses.
 */
class TunnelledNetworkManager(
    private var socksServerUrl: CtxUrl,
    private var staTicket: String,
    httpRequestUrl: CtxUrl
) {
    /**
     * Only one of these is filled, depending on scheme: sslSocket for HTTPS, plainSocket for HTTP.
     */
    private var sslSocket: SSLSocket? = null
    private var plainSocket: Socket? = null

    /**
     * Held while building the tunnel and while resetting, so a reset cannot interleave with a
     * tunnel build.
     */
    private val tunnelMutex = Mutex()
    /**
     * Requests suspend on this until the tunnel is ready. A failed build completes it
     * exceptionally, which makes await throw in performSocksRequest. resetConnection replaces it
     * with a fresh, uncompleted instance.
     */
    private var tunnelDeferred = CompletableDeferred<Unit>()

    /**
     * Only read in init to pick the scheme; each request takes its own URL as an argument.
     */
    private var requestUrl: CtxUrl = httpRequestUrl

    private var scheme: HttpScheme

    init {
        Log.i(tag, "Configuring TunnelledNetworkManager with SOCKS server URL and HTTP request URL")
        // A missing scheme falls back to HTTPS, and only "http" in any letter case selects HTTP,
        // so a value such as "ftp" also gives HTTPS.
        val schemeString = requestUrl.getScheme() ?: "https"
        scheme = if (schemeString.lowercase() == "http") HttpScheme.HTTP else HttpScheme.HTTPS
    }

    /**
     * The STA ticket is passed as the host of the HostPort, with port 0, together with a default
     * Authenticator. The socket returned by proxy.connect carries all later traffic.
     */
    private fun connectViaSocks5Proxy(socket: Socket, staTicket: String): Socket {
        Log.i(tag, "Connecting via SOCKS5 Proxy using STAticket")

        val hostPort = HostPort(staTicket, 0, false)
        val authenticator = Authenticator()
        val proxy = SOCKSv5Proxy(hostPort, authenticator, null, null)

        return proxy.connect(socket, hostPort, null)
    }

    /**
     * Host and port are parsed from the SOCKS server URL, and the factory's four-argument
     * createSocket is called with no underlying socket.
     */
    private fun createSSLSocket(url: String): Socket {
        Log.i(tag, "Creating SSL Socket to $url")
        val socketFactory = CitrixSSLSocketFactory.getSocketFactory()
        return socketFactory.createSocket(null, HttpUtil.getHostName(url), HttpUtil.getPort(url), true) as Socket
    }

    /**
     * Decodes HTTP chunked framing by reading a hex size line, copying that many characters and
     * skipping the trailing CRLF. For example, "4\r\nWiki\r\n0\r\n\r\n" reads size 4 and appends
     * "Wiki" (index 3 to 7), skips the CRLF to index 9, then reads size 0 and stops, giving
     * "Wiki".
     */
    private fun decodeChunkedBody(raw: String): String {
        val output = StringBuilder()
        var index = 0
        val length = raw.length

        while (index < length) {
            val crlf = raw.indexOf("\r\n", index)
            if (crlf == -1) break

            val chunkSizeHex = raw.substring(index, crlf).trim()
            // The size is parsed as hexadecimal, so "1a" means 26 characters.
            val chunkSize = chunkSizeHex.toInt(16)
            index = crlf + 2

            // A zero-size chunk is the last chunk; any trailer after it is ignored.
            if (chunkSize == 0) break

            // A truncated chunk ends decoding and keeps only the chunks before it.
            if (index + chunkSize > length) break

            output.append(raw, index, index + chunkSize)
            index += chunkSize

            // Each chunk must be followed by CRLF; anything else stops decoding and keeps what has
            // been collected.
            if (index + 2 > length || raw.substring(index, index + 2) != "\r\n") break
            index += 2
        }

        return output.toString()
    }

    /**
     * Turns a (status, body) pair or an error into one call on the native completion handler
     * identified by callback. A non-null ctxError passes through unchanged with result FAILED and
     * no response object. The headers passed in become JSON in the response.
     */
    internal fun invokeCallback(
        responseCodeBodyPair: Pair<Int, String?>,
        ctxError: CtxError?,
        headers: Map<String, String>?,
        callback: Long
    ) {
        var result = HttpRequestResult.FAILED
        var networkResponse: NetworkResponse? = null
        var error: CtxError? = ctxError
        if (ctxError == null) {
            // Only 200 counts as success. 201, 204 and redirects all go to the error branch.
            if (responseCodeBodyPair.first == 200) {
                result = HttpRequestResult.SUCCESS

                networkResponse = NetworkResponse(
                    result.value,
                    responseCodeBodyPair.first,
                    headers?.let { JSONObject(it).toString() } ?: "",
                    responseCodeBodyPair.second ?: ""
                )

                Log.i(tag, "Http request executed successfully via SOCKS5 proxy")

            } else {
                Log.i(
                    tag,
                    "Received response code ${responseCodeBodyPair.first} from server via SOCKS5 proxy"
                )

                // For example, a 404 produces an error with code 404, the body under
                // "ResponseBody", and result FAILED with a null response.
                error = CtxError(
                    TUNNELLED_NETWORK_MANAGER_ERROR_DOMAIN,
                    responseCodeBodyPair.first,
                    mapOf("ResponseBody" to responseCodeBodyPair.second.orEmpty()),
                    "HTTP request failed with status code ${responseCodeBodyPair.first}"
                )
            }
        }

        CtxNativeCompletionHandler(callback).onComplete(result, networkResponse, error, null)
    }

    /**
     * Reads the rest of the body after the headers. initialBody holds any bytes already read past
     * the blank line. Chunked encoding wins over Content-Length, and with neither header the
     * stream is read to its end. Header keys are expected in lowercase, as waitAndReadHttpResponse
     * stores them.
     */
    private fun readResponseBody(
        inputStream: InputStream,
        buffer: ByteArray,
        headerMap: Map<String, String>,
        initialBody: String
    ): String {
        val transferEncoding = headerMap["transfer-encoding"]?.lowercase()
        val contentLengthValue = headerMap["content-length"]

        return when {
            transferEncoding == "chunked" -> {
                val rawBodyBuilder = StringBuilder()

                // Step 1: Seed with any data already read
                rawBodyBuilder.append(initialBody)

                // Step 2: Read until terminating chunk is received
                val terminator = "\r\n0\r\n\r\n"
                // Reads until the final zero chunk appears in the collected text or the stream
                // ends. A read timeout throws out to the caller.
                while (!rawBodyBuilder.contains(terminator)) {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) break

                    val chunkString = String(buffer, 0, bytesRead, StandardCharsets.UTF_8)
                    rawBodyBuilder.append(chunkString)
                }

                // Step 3: Decode full chunked stream
                decodeChunkedBody(rawBodyBuilder.toString())
            }

            contentLengthValue != null && contentLengthValue.isNotEmpty() -> {
                // A Content-Length that is not a number becomes 0, so the loop is skipped and only
                // initialBody is returned.
                val bodyBytes = contentLengthValue.toLongOrNull() ?: 0L
                val initialBytes = initialBody.toByteArray(StandardCharsets.UTF_8)

                val outputStream = ByteArrayOutputStream()
                outputStream.write(initialBytes)

                var bytesRead = initialBytes.size.toLong()

                // Reads no more than the bytes still owed. With Content-Length 10000, 1000 bytes
                // already in initialBody and an 8192-byte buffer, it reads 8192 and then 808.
                while (bodyBytes - bytesRead > 0) {
                    val bytesToRead = minOf(
                        buffer.size.toLong(),
                        bodyBytes - bytesRead
                    ).toInt()

                    val bytes = inputStream.read(buffer, 0, bytesToRead)
                    if (bytes == -1) break

                    outputStream.write(buffer, 0, bytes)
                    bytesRead += bytes
                }

                outputStream.toString(StandardCharsets.UTF_8.name())
            }

            else -> {
                // Fallback: try to read whatever is available
                val rawBodyBuilder = StringBuilder()

                // Step 1: Seed with any data already read
                rawBodyBuilder.append(initialBody)

                // Step 2: Read until the end of the stream
                while (true) {
                    // This ends only when the peer closes the stream or a read timeout throws to
                    // the caller, which turns the timeout into (-1, null).
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) break

                    val chunkString = String(buffer, 0, bytesRead, StandardCharsets.UTF_8)
                    rawBodyBuilder.append(chunkString)
                }

                // Step 3: Return full raw body
                rawBodyBuilder.toString()
            }
        }
    }

    /**
     * Builds a GET or POST request for the URL and writes it on the active socket. Every problem
     * is logged and the method returns without writing anything. The response is read separately
     * by waitAndReadHttpResponse.
     */
    private fun sendRequest(
        httpMethod: String,
        requestUrl: String,
        headers: Map<String, String>?,
        payload: String?
    ) {
        Log.i(
            tag,
            "Sending $httpMethod request via SOCKS5 proxy to $requestUrl"
        )

        val activeSocket = getSocket()

        if (activeSocket == null) {
            Log.e(tag, "Active socket is null in sendRequest")
            return
        }

        // The handshake is started on the inner TLS layer before each HTTPS write.
        if (scheme == HttpScheme.HTTPS) {
            sslSocket!!.startHandshake()
        } else {
            Log.i(tag, "Using plain socket for HTTP; no TLS handshake")
        }

        val hostName = HttpUtil.getHostName(requestUrl)
        val hostPortNumber = HttpUtil.getPort(requestUrl)

        val urlObject = CtxUrl.fromString(requestUrl)

        // A URL that cannot be parsed, or has no path, is requested as "/".
        val path = urlObject?.getPath() ?: "/"

        // The method name is uppercased first, so "post" and "POST" both match HttpMethod.Post.
        val method = HttpMethod.fromString(httpMethod.uppercase())

        val emptyRequest = when (method) {
            HttpMethod.Get -> HttpUtil.createGetRequest(path, hostName, hostPortNumber, headers)
            HttpMethod.Post -> {
                if (payload == null) {
                    Log.e(tag, "POST request requires a non-null payload")
                    return
                }

                HttpUtil.createPostRequest(path, hostName, hostPortNumber, headers, payload)
            }
            else -> {
                // Handle unsupported HTTP methods
                Log.i(
                    tag,
                    "Unsupported HTTP method: $httpMethod. Only GET and POST are supported."
                )

                return
            }
        }

        // These checks run after the request text has been built; if any fails, nothing is sent on
        // the socket.
        if (hostName.isNullOrBlank() || hostPortNumber == -1 || emptyRequest.isBlank()) {
            Log.e(
                tag,
                "Invalid HTTP request parameters in sendRequest: " +
                "hostName=$hostName, hostPortNumber=$hostPortNumber, " +
                "emptyRequest=${emptyRequest.isBlank()}"
            )

            return
        }

        // The request is encoded as UTF-8 and flushed so it leaves at once instead of staying in a
        // buffer.
        activeSocket.getOutputStream().apply {
            val bytes = emptyRequest.toByteArray(Charsets.UTF_8)
            write(bytes)
            flush()
        }

        Log.i(tag, "$httpMethod request sent via SOCKS5 proxy")
    }

    /**
     * Layers TLS over the SOCKS-connected socket using the SOCKS server's host name and port 0.
     * The final true is the autoClose flag of the layered createSocket form.
     */
    private fun upgradeToSSL(proxySocket: Socket, url: String): SSLSocket {
        Log.i(tag, "Upgrading to SSL Socket after SOCKS5 Proxy connection")
        val socketFactory = CitrixSSLSocketFactory.getSocketFactory()

        return socketFactory.createSocket(proxySocket, HttpUtil.getHostName(url), 0, true) as SSLSocket
    }

    /**
     * Closes the SSL output stream, then the SSL socket, then the plain socket. Each step has its
     * own try, so an IOException in one does not skip the rest. It does not clear the fields or
     * the deferred; resetConnection does that.
     */
    fun closeConnection() {
        try {
            sslSocket?.outputStream?.close()
        } catch (exception: IOException) {
            Log.e(tag, "Failed to close SSL socket output stream", exception)
        }

        try {
            sslSocket?.close()
        } catch (exception: IOException) {
            Log.e(tag, "Failed to close SSL socket", exception)
        }

        try {
            plainSocket?.close()
        } catch (exception: IOException) {
            Log.e(tag, "Failed to close plain socket", exception)
        }
    }

    /**
     * Returns at once, since the work runs on a new IO coroutine under tunnelMutex. Failures are
     * recorded in tunnelDeferred instead of being thrown to the caller.
     */
    fun establishTunnel() {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            Log.e(tag, "Caught exception in coroutine", exception)
        }

        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            tunnelMutex.withLock {
                // Setup is skipped only when the deferred is completed and a socket exists.
                if (tunnelDeferred.isCompleted && (sslSocket != null || plainSocket != null)) {
                    Log.v(tag, "Tunnel already established")
                } else {
                    Log.v(tag, "Performing SOCKS5 proxied request")
                    try {
                        // Step 1: Create an SSL socket to the SOCKS5 proxy
                        val connectionSocket =
                            createSSLSocket(socksServerUrl.components().toUrlString())

                        // Step 2: Connect via SOCKS5 Proxy
                        val proxySocket =
                            connectViaSocks5Proxy(
                                connectionSocket, staTicket
                            )

                        // With HTTPS the traffic runs through two TLS layers, one to the SOCKS
                        // server and one over the proxied connection. With HTTP the proxied socket
                        // is used as it is.
                        if (scheme == HttpScheme.HTTPS) {
                            // Step 3: Upgrade Socket to SSL Socket
                            sslSocket = upgradeToSSL(
                                proxySocket, socksServerUrl.components().toUrlString()
                            )

                            if (sslSocket == null) {
                                throw Exception("SSL Socket is null after upgrade")
                            }
                        } else {
                            plainSocket = proxySocket
                            if (plainSocket == null) {
                                throw Exception("Plain Socket is null after SOCKS5 connection")
                            }
                        }

                        // Releases every request waiting in performSocksRequest.
                        tunnelDeferred.complete(Unit)
                    } catch (exception: Exception) {
                        // Waiting requests then get this exception from await and report it as an
                        // error.
                        tunnelDeferred.completeExceptionally(exception)
                        Log.e(
                            tag,
                            "Exception while establishing SOCKS5 tunnel: $exception"
                        )
                    }
                }
            }
        }
    }

    /**
     * Chooses the socket by the scheme fixed at construction, so a wrong-scheme field is never
     * returned. It is null before a tunnel exists and after a reset.
     */
    fun getSocket(): Socket? {
        return if (scheme == HttpScheme.HTTPS) {
            sslSocket
        } else {
            plainSocket
        }
    }

    /**
     * Runs the request on a new IO coroutine and returns at once with a transaction whose cancel
     * closes the shared sockets. timeout is in seconds, and the outcome always arrives through
     * callback, never as a return value.
     */
    fun performSocksRequest(
        httpMethod: String,
        urlString: String,
        headers: Map<String, String>?,
        body: String? = null,
        shouldFollowRedirects: Boolean,
        timeout: Int,
        callback: Long
    ): CtxAsynchronousTransaction {
        // Reports anything thrown outside the try block below, including throwables that are not
        // Exceptions, as a -1 failure through the same callback.
        val exceptionHandler = CoroutineExceptionHandler { _, _ ->
            val error = CtxError(
                TUNNELLED_NETWORK_MANAGER_ERROR_DOMAIN,
                -1, // Error code
                mapOf("ExceptionMessage" to "Caught exception in establishing SOCKS5 tunnel"), // UserInfo
                "Socket is null" // Reason
            )

            invokeCallback(Pair(-1, null), error, headers, callback)
        }

        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            var responseCodeBodyPair: Pair<Int, String?> = Pair(-1, null)
            var error: CtxError? = null

            try {
                // Suspends until establishTunnel completes the deferred. If setup failed it
                // throws, and the catch below reports the error.
                tunnelDeferred.await()

                val activeSocket = getSocket()

                if (activeSocket == null) {
                    Log.e(
                        tag,
                        "Active socket is null. Cannot perform request."
                    )

                    error = CtxError(
                        TUNNELLED_NETWORK_MANAGER_ERROR_DOMAIN,
                        -1, // Error code
                        mapOf("ExceptionMessage" to "Socket is null. Establish tunnel before making requests."), // UserInfo
                        "Socket is null" // Reason
                    )
                } else {
                    // Converts seconds to the socket's millisecond read timeout, so 30 becomes
                    // 30000. A value of 0 means reads wait without limit.
                    activeSocket.soTimeout = timeout * 1000

                    sendRequest(
                        httpMethod = httpMethod,
                        requestUrl = urlString,
                        headers = headers,
                        payload = body
                    )

                    if (getSocket()?.getInputStream() == null) {
                        Log.e(
                            tag,
                            "Input stream is null after sending request"
                        )

                        error = CtxError(
                            TUNNELLED_NETWORK_MANAGER_ERROR_DOMAIN,
                            -1,
                            mapOf("ExceptionMessage" to "Input stream is null after sending request"),
                            "Input stream is null"
                        )
                    } else {
                        // Because the socket is shared, concurrent requests would interleave on
                        // one stream; this code does not serialise them itself.
                        responseCodeBodyPair = waitAndReadHttpResponse()
                    }
                }
            } catch (exception: Exception) {
                Log.e(
                    tag,
                    "Exception during SOCKS5 proxied request: ${exception.message}"
                )

                error = CtxError(
                    TUNNELLED_NETWORK_MANAGER_ERROR_DOMAIN,
                    -1,
                    mapOf("ExceptionMessage" to exception.message.toString()),
                    "Exception during SOCKS5 proxied request"
                )
            }

            // Called once per request whatever path was taken above: the response on success,
            // otherwise the recorded error.
            invokeCallback(responseCodeBodyPair, error, headers, callback)
        }

        // Cancelling closes the shared sockets, so every request using this tunnel fails, not only
        // this one, until resetConnection builds a new tunnel.
        val ctxSocksAsynchronousHandler: CtxSocksAsynchronousHandler =
            object : CtxSocksAsynchronousHandler {
                override fun cancel() {
                    Log.i(tag, "Cancelling SOCKS5 proxied request")

                    closeConnection()
                }
            }

        return CtxAsynchronousTransaction(ctxSocksAsynchronousHandler)
    }

    /**
     * Closes and clears both sockets, installs a fresh deferred and starts a new tunnel. Requests
     * made after the new deferred is installed wait for the new tunnel.
     */
    fun resetConnection() {
        CoroutineScope(Dispatchers.IO).launch {
            tunnelMutex.withLock {
                closeConnection()
                sslSocket = null
                plainSocket = null

                tunnelDeferred = CompletableDeferred()

                // establishTunnel launches its own coroutine, which waits for this lock, so the
                // new build starts only after this block releases it.
                establishTunnel()
            }
        }
    }

    /**
     * Takes effect only on the next establishTunnel or resetConnection; an open tunnel keeps its
     * old server.
     */
    fun setSocksServerUrl(socksServerUrl: CtxUrl) {
        this.socksServerUrl = socksServerUrl
    }

    /**
     * Like the URL setter, this is read only when a tunnel is next built.
     */
    fun setStaTicket(staTicket: String) {
        this.staTicket = staTicket
    }

    /**
     * Reads the response from the active socket until the blank line that ends the headers. It
     * parses the status code and headers, then reads the body through readResponseBody. Any
     * failure, including a read timeout or an empty header section, gives (-1, null).
     */
    fun waitAndReadHttpResponse(): Pair<Int, String?> {
        val inputStream = getSocket()?.getInputStream()
        if (inputStream == null) {
            Log.e(
                tag,
                "waitAndReadHttpResponse: Input stream is null"
            )
            return Pair(-1, null)
        }

        val buffer = ByteArray(8192)
        val responseBuilder = StringBuilder()
        var headerEndIndex = -1

        try {
            // Reads in 8 KB pieces and stops as soon as the header end has arrived. That first
            // piece may already hold part of the body.
            while (true) {
                val bytesRead = inputStream.read(buffer)
                if (bytesRead == -1) break

                val chunk = String(buffer, 0, bytesRead, StandardCharsets.UTF_8)
                responseBuilder.append(chunk)

                // Check if we've received the end of headers (CRLFCRLF sequence)
                headerEndIndex = responseBuilder.indexOf("\r\n\r\n")
                if (headerEndIndex != -1) {
                    break
                }
            }

            if (headerEndIndex == -1) {
                Log.e(
                    tag,
                    "Response did not contain CRLFCRLF. Response was:\n$responseBuilder"
                )
                return Pair(-1, null)
            }

            val headerSection = responseBuilder.substring(0, headerEndIndex)

            // Split into lines and parse status and headers
            val lines = headerSection.split("\r\n").filter { it.isNotEmpty() }
            // The first non-empty line is the status line, for example "HTTP/1.1 200 OK".
            val statusLine = lines.first()
            val responseCode = HttpUtil.parseHttpStatusCode(statusLine)

            val headerLines = lines.drop(1)
            // "Content-Type: text/html" becomes ("content-type", "text/html"). Lines with no
            // colon, or with a colon at position 0, are dropped.
            val headerPairs = headerLines.mapNotNull {
                val index = it.indexOf(':')
                if (index > 0) it.substring(0, index).trim().lowercase() to it.substring(index + 1).trim()
                else null
            }
            // When a header name repeats, toMap keeps the last value.
            val headerMap = headerPairs.toMap()

            // Extract any body data already read after the header
            val initialBodyStartIndex = headerEndIndex + 4
            // The offset of 4 skips the CRLFCRLF. Whatever follows it was read in the same pass
            // and is passed on as the start of the body.
            val initialBody = if (initialBodyStartIndex < responseBuilder.length) {
                responseBuilder.substring(initialBodyStartIndex)
            } else {
                ""
            }

            // Read the rest of the body
            val body = readResponseBody(inputStream, buffer, headerMap, initialBody)
            return Pair(responseCode, body)
        } catch (e: Exception) {
            Log.e(
                tag,
                "waitAndReadHttpResponse: Error while reading response from server.",
                e
            )

            return Pair(-1, null)
        }
    }

    companion object {
        private const val tag = "TunnelledNetworkManager"
        const val TUNNELLED_NETWORK_MANAGER_ERROR_DOMAIN =
            "com.pelvaro.network.socks.tunnellednetworkmanager.error"

        /**
         * Loads and starts CCK with tracing off. It then registers the JCE and JSSE providers at
         * the front of the security provider list and prepares the key chain with the given
         * context.
         */
        @JvmStatic
        fun initialise(context: Context) {
            CCK.loadLibraryCCKAll()
            CCK.enableTraces(false)
            CCK.init()

            Security.insertProviderAt(CitrixJCE(false), 0)
            Security.insertProviderAt(CitrixJSSE(), 1)

            CitrixKeyChain.prepareForUse(context, "logfileservice")
        }
    }
}
