/*
 * Picks the logging backend on each call from two mutable flags. While the support bundle is on
 * (the default), callers get TraceLogger; otherwise they get AndroidLogger.
 */
package com.pelvaro.util

import android.annotation.SuppressLint
import logging.Tracer

object Logger {
    private val secureLogger: TraceLogger
    private var isSupportBundleEnabled = true
    private var isTraceLoggerEnabled = false

    init {
        this.secureLogger = TraceLogger
    }

    @JvmStatic
    @SuppressLint("AndroidLogDetector")
    fun setSupportBundleEnabled(supportBundleEnabled: Boolean) {
        isSupportBundleEnabled = supportBundleEnabled
    }

    @JvmStatic
    fun setTraceLoggerEnabled(isEnabled: Boolean) {
        isTraceLoggerEnabled = isEnabled
    }

    fun getInstance(): logging.Logger {
        return (if (isSupportBundleEnabled) this.secureLogger else AndroidLogger) as logging.Logger
    }

    fun getTraceLoggerInstance(): Tracer {
        // Tracing needs both flags. Trace logging starts off, so this returns AndroidLogger until
        // setTraceLoggerEnabled(true) is called.
        return (if (isSupportBundleEnabled && isTraceLoggerEnabled) this.secureLogger else AndroidLogger) as Tracer
    }
}
