package com.pelvaro.util

import android.annotation.SuppressLint
import logging.StandardLogger
import logging.TraceLogger
import securelogging.SecureLogger

object Logger {
    private val secureLogger: SecureLogger
    private var isSupportBundleEnabled = true
    private var isTraceLoggerEnabled = false

    init {
        this.secureLogger = SecureLogger()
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

    fun getInstance(): StandardLogger {
        // When support bundles are disabled, both getters fall back to AndroidLogger.
        return (if (isSupportBundleEnabled) this.secureLogger else AndroidLogger) as StandardLogger
    }

    fun getTraceLoggerInstance(): TraceLogger {
        // Trace output goes to the secure logger only when both flags are set. Either flag off
        // routes it to AndroidLogger.
        return (if (isSupportBundleEnabled && isTraceLoggerEnabled) this.secureLogger else AndroidLogger) as TraceLogger
    }
}
