/*
 * Log writer that masks every message before handing it to android.util.Log. Every level method
 * goes through the single LogMasker in lazyCache, and the trace variants first prefix the feature
 * name as "feature: message". The masker's key set is built on its first request from the
 * formatter's default keys and AppLogger's sensitive keys and tokens. That set is then cached in
 * cachedItems.
 */
package com.pelvaro.client.Receiver.util

import android.util.Log
import logging.GarroTecConfig
import logging.LogWriter
import logging.TraceLogWriter
import garrotec.LogMasker
import garrotec.MaskingFormatter

object TraceLogger : LogWriter, TraceLogWriter {
    private val lazyCache: LogMasker =
        LogMasker(
            object : GarroTecConfig {
                override fun isDebugEnabled(): Boolean = AppLogger.LoggerImpl.isDebugEnabled()

                override fun maskedKeys(): Set<String> {
                    // Double-checked locking on the config object lets only one thread build the
                    // set. An empty result does not count as cached, so it is rebuilt on the next
                    // call.
                    if (cachedItems == null || cachedItems!!.isEmpty()) {
                        synchronized(this) {
                            if (cachedItems == null || cachedItems!!.isEmpty()) {
                                val set = formatter.defaultKeys()
                                val sensitiveKeys = AppLogger.LoggerImpl.getSensitiveKeys()
                                if (!sensitiveKeys.isNullOrEmpty()) {
                                    sensitiveKeys.let {
                                        // Keys that AppLogger lists as sensitive are removed from
                                        // the default set, and then AppLogger's sensitive tokens
                                        // are added. For example, defaults {a,b}, sensitive keys
                                        // {b} and tokens {t} give {t,a}.
                                        set.removeAll(it)
                                    }
                                }
                                cachedItems =
                                    AppLogger.LoggerImpl.getSensitiveTokens()!!.plus(set)
                            }
                        }
                    }
                    return cachedItems!!
                }
            },
        )

    /**
     * Holds the computed key set; it stays null until the masker first asks for keys.
     */
    private var cachedItems: Set<String>? = null
    val formatter = MaskingFormatter()

    const val bufferSize = 8

    override fun debug(
        tag: String,
        msgFormat: String,
    ) {
        Log.d(tag, lazyCache.mask(msgFormat))
    }

    override fun info(
        tag: String,
        msgFormat: String,
    ) {
        Log.i(tag, lazyCache.mask(msgFormat))
    }

    override fun error(
        tag: String,
        msgFormat: String,
    ) {
        Log.e(tag, lazyCache.mask(msgFormat))
    }

    override fun verbose(
        tag: String,
        msgFormat: String,
    ) {
        Log.v(tag, lazyCache.mask(msgFormat))
    }

    override fun warn(
        tag: String,
        msgFormat: String,
    ) {
        Log.w(tag, lazyCache.mask(msgFormat))
    }

    override fun errorWithException(
        tag: String,
        msgFormat: String,
        exception: Throwable,
    ) {
        Log.e(tag, lazyCache.mask(msgFormat), exception)
    }

    override fun log(
        tag: String,
        msgFormat: String,
        priority: Int,
    ) {
        // priority goes straight to Log.println, for example Log.WARN.
        Log.println(priority, tag, lazyCache.mask(msgFormat))
    }

    override fun getStackTraceString(throwable: Throwable?): String = Log.getStackTraceString(throwable)

    /**
     * Handle error log.
     * @param tag - Log tag.
     * @param feature - Feature name prefixed to the message.
     * @param message - Message to log.
     */
    override fun traceError(
        tag: String,
        feature: String,
        message: String,
    ) {
        // With feature "Login" and message "failed" the logged text is "Login: failed". Masking
        // applies to the whole line, the feature included.
        val trace = "$feature: $message"
        Log.e(tag, lazyCache.mask(trace))
    }

    /**
     * Handle info log.
     * @param tag - Log tag.
     * @param feature - Feature name prefixed to the message.
     * @param message - Message to log.
     */
    override fun traceInfo(
        tag: String,
        feature: String,
        message: String,
    ) {
        val trace = "$feature: $message"
        Log.i(tag, lazyCache.mask(trace))
    }

    override fun traceWarning(
        tag: String,
        feature: String,
        message: String,
    ) {
        val trace = "$feature: $message"
        Log.w(tag, lazyCache.mask(trace))
    }

    /**
     * Handle fatal log.
     * @param tag - Log tag.
     * @param feature - Feature name prefixed to the message.
     * @param message - Message to log.
     */
    override fun traceFatal(
        tag: String,
        feature: String,
        message: String,
    ) {
        val trace = "$feature: $message"
        // Fatal traces go to Log.wtf rather than Log.e.
        Log.wtf(tag, lazyCache.mask(trace))
    }
}
