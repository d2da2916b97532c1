/*
 * Logs crypto errors to both the Android log and the app logger under one tag, and splits byte
 * arrays into chunks; the JvmStatic entry points let native callers reach the logging overloads.
 */
package com.pelvaro.shield.crypto

import android.annotation.SuppressLint
import android.util.Log
import androidx.annotation.Keep
import com.pelvaro.util.LogFacade as AppLogger
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Arrays
import kotlin.math.min

@Keep
class CtxCryptoCommon {
    @Keep
    companion object {
        @SuppressLint("AndroidLogDetector")
        fun logCryptoException(message: String) {
            Log.e("CtxAndroidShld", message)
            AppLogger.logError("CtxAndroidShld", message)
        }

        @SuppressLint("AndroidLogDetector")
        fun logCryptoException(message: String, throwable: Throwable) {
            // Log.e gets the stack trace as text, while the app logger receives the throwable
            // itself.
            val stringWriter = StringWriter()
            val printWriter = PrintWriter(stringWriter)

            throwable.printStackTrace(printWriter)
            val stackTrace = stringWriter.toString()
            Log.e("CtxAndroidShld", "$message $stackTrace");
            AppLogger.logThrowable("CtxAndroidShld", message, throwable);
        }
        fun divideArray(source: ByteArray, chunksize: Int): List<ByteArray> {
            val result = ArrayList<ByteArray>()

            var start = 0
            while (start < source.size) {
                // min clamps the last chunk: size 10 with chunksize 4 gives ranges 0-4, 4-8 and
                // 8-10, and an empty source yields an empty list.
                val end = min(source.size, start + chunksize)
                result.add(Arrays.copyOfRange(source, start, end))
                start += chunksize
            }
            return result
        }
        /**
         * These methods should be used in native code
         */
        @Keep
        @JvmStatic
        fun logCryptoExceptionFromCpp(throwable: Throwable) {
            // A fixed label goes before the stack trace.
            logCryptoException("Exception in CPP Crypto ", throwable)
        }
        @Keep
        @JvmStatic
        fun logStrCryptoExceptionFromCpp(nativeExceptionStr: String) {
            // The native string is appended to the same label.
            logCryptoException("Exception in CPP Crypto $nativeExceptionStr")
        }
    }
}
