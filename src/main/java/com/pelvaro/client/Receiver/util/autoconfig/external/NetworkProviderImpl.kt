/*
 * Runs HTTPS GET requests over the given SSL socket factory and turns the response body into a
 * value with a deserializer supplied by the caller. downloadUrl opens, configures and closes the
 * connection and returns null when anything goes wrong. httpGet wraps that outcome as Success, or
 * as Failure when the result is null.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external

import com.pelvaro.client.Receiver.util.autoconfig.Logger
import com.pelvaro.client.Receiver.util.autoconfig.NetworkProvider
import com.pelvaro.client.Receiver.util.autoconfig.utils.Failure
import com.pelvaro.client.Receiver.util.autoconfig.utils.Result
import com.pelvaro.client.Receiver.util.autoconfig.utils.Success
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

class NetworkProviderImpl(socketFactory: SSLSocketFactory, logger: Logger) :
    NetworkProvider {

    private val socketFactory: SSLSocketFactory = socketFactory
    private val logger: Logger = logger


    @Throws(IOException::class)
    fun <T> downloadUrl(url: URL, deserializer: (InputStream) -> T): T? {
        var conn: HttpsURLConnection? = null
        return try {
            // A URL whose connection is not HTTPS makes this cast throw; the catch below turns
            // that into a null result.
            conn = url.openConnection() as HttpsURLConnection
            // Both timeouts are 10000 ms, so a silent server gives up after 10 seconds.
            conn.readTimeout = 10000
            conn.sslSocketFactory = socketFactory
            conn.connectTimeout = 10000
            conn.requestMethod = "GET"
            conn.doInput = true
            // Starts the query
            conn.connect()
            if (conn.responseCode != HttpsURLConnection.HTTP_OK) {
                // A status such as 404 throws here, but the catch below also catches it, so the
                // caller sees null rather than this exception.
                throw IOException("HTTP error code: " + conn.responseCode)
            } else {
                // use closes the stream even if the deserializer throws, and the return inside it
                // still passes through the finally block.
                conn.inputStream.use { `is` ->
                    return deserializer.invoke(`is`)
                }
            }
        } catch(e: Exception){
            logger.e("DefaultNetwork", "downloadUrl", e)
            null
        } finally {
            // Runs on every path, including the early return from inside use.
            conn?.disconnect()
        }
    }

    override fun <T : Any?> httpGet(url: URL, deserializer: (InputStream) -> T): Result<T> {
        return try {
            // A failed download and a deserializer that returns null both give this same Failure.
            downloadUrl(url, deserializer)?.let { Success(it) }
                ?: Failure(Exception("Couldn't deserialize the result."))
        } catch (ioException: IOException) {
            logger.e("DefaultNetwork", "fetchConfigurationRecord: " + ioException.localizedMessage)
            Failure(ioException)
        }

    }
}
