/*
 * Bridges the device-trust ILogger interface to LogFacade, forwarding tag, format and arguments
 * unchanged and keeping no state of its own.
 */
package com.pelvaro.util

import com.pelvaro.devicetrust.ILogger

class LoggerAdapter : ILogger {
    /**
     * ILogger debug is written at LogFacade's verbose level, and verbose() further down is written
     * with logDebug, so the two levels are swapped when crossing this adapter.
     */
    override fun debug(tag: String, msgFormat: String, vararg args: String) {
        LogFacade.logVerbose(tag, msgFormat, *args)
    }

    override fun error(tag: String, msgFormat: String, vararg args: String) {
        LogFacade.logError(tag, msgFormat, *args)
    }

    override fun info(tag: String, msgFormat: String, vararg args: String) {
        LogFacade.logInfo(tag, msgFormat, *args)
    }

    /**
     * Trace calls carry a feature name rather than format arguments and go to LogFacade's
     * per-feature methods at the same severity.
     */
    override fun traceError(
        tag: String,
        feature: String,
        message: String
    ) {
        LogFacade.logErrorFeature(tag, feature, message)
    }

    override fun traceFatal(
        tag: String,
        feature: String,
        message: String
    ) {
        LogFacade.logFatalFeature(tag, feature, message)
    }

    override fun traceInfo(
        tag: String,
        feature: String,
        message: String
    ) {
        LogFacade.logInfoFeature(tag, feature, message)
    }

    override fun traceWarning(
        tag: String,
        feature: String,
        message: String
    ) {
        LogFacade.logWarningFeature(tag, feature, message)
    }

    override fun verbose(tag: String, msgFormat: String, vararg args: String) {
        LogFacade.logDebug(tag, msgFormat, *args)
    }

    override fun warn(tag: String, msgFormat: String, vararg args: String) {
        LogFacade.logWarningSimple(tag, msgFormat, *args)
    }
}
