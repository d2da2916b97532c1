package com.pelvaro.util

import com.pelvaro.devicetrust.DeviceTrustLogSink

/**
 * Adapter to connect [com.pelvaro.devicetrust.DeviceTrustLogSink] to the client logger.
 *
 * This class bridges the device trust SDK's generic logging interface to the client's
 * logging backend, allowing device trust diagnostics to be captured in standard logs.
 */
class DeviceTrustLogger : DeviceTrustLogSink {
    /**
     * The four trace methods pass tag, feature and message through unchanged, so the SDK's feature
     * label reaches the client's trace logs as is.
     */
    override fun traceError(tag: String, feature: String, message: String) {
        Log.traceError(tag, feature, message)
    }

    override fun traceWarning(tag: String, feature: String, message: String) {
        Log.traceWarning(tag, feature, message)
    }

    override fun traceFatal(tag: String, feature: String, message: String) {
        Log.traceFatal(tag, feature, message)
    }

    override fun traceInfo(tag: String, feature: String, message: String) {
        Log.traceInfo(tag, feature, message)
    }

    /**
     * Format arguments are spread back into varargs so that formatting happens in Log, not here.
     * Only error, info and debug accept null arguments.
     */
    override fun verbose(tag: String, msgFormat: String, vararg args: String) {
        Log.v(tag, msgFormat, *args)
    }

    override fun warn(tag: String, msgFormat: String, vararg args: String) {
        Log.w(tag, msgFormat, *args)
    }

    override fun error(tag: String, msgFormat: String, vararg args: String?) {
        Log.e(tag, msgFormat, *args)
    }

    override fun info(tag: String, msgFormat: String, vararg args: String?) {
        Log.i(tag, msgFormat, *args)
    }

    override fun debug(tag: String, msgFormat: String, vararg args: String?) {
        Log.d(tag, msgFormat, *args)
    }
}
