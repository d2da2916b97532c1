/*
 * Copies streams in 4 KB chunks and closes streams while only logging failures to close.
 */
package com.pelvaro.client.Receiver.logger.utils

import com.pelvaro.client.Receiver.util.AppLogger
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object StreamUtils {
    @Throws(IOException::class)
    fun copyStreamInt(inStream: InputStream, outStream: OutputStream): Int {
        val readCount = copyStream(inStream, outStream)
        // A total too large for an Int comes back as -1. For example, a 3 GB copy returns -1
        // instead of a wrapped count.
        return if (readCount > Integer.MAX_VALUE) {
            -1
        } else readCount.toInt()
    }

    @Throws(IOException::class)
    fun copyStream(inStream: InputStream, outStream: OutputStream): Long {
        val buffer = ByteArray(4096)
        var count: Long = 0
        var read = 0
        // The loop ends only at end of stream. Neither stream is flushed or closed here, so the
        // caller must close them.
        while (inStream.read(buffer).also { read = it } != -1) {
            outStream.write(buffer, 0, read)
            count += read.toLong()
        }
        return count
    }

    /**
     * Null is a no-op. An IOException from close is logged and not thrown again.
     */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            AppLogger.error("CtxIoUtils", "Error when closing stream", e)
        }
    }
}
