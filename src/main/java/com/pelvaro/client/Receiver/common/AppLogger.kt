/*
 * Adapts the Logger2 interface onto the util-package AppLogger, which has the same simple name, so
 * each call is forwarded at its matching level.
 */
package com.pelvaro.client.Receiver.common

object AppLogger : Logger2 {
    @JvmStatic
    val instance: AppLogger get() = this

    override fun logVerbose(tag: String, msg: String) {
        com.pelvaro.client.Receiver.util.AppLogger.verbose(tag, msg)
    }

    override fun logInfo(tag: String, msg: String) {
        com.pelvaro.client.Receiver.util.AppLogger.info(tag, msg)
    }

    override fun logWarning(tag: String, msg: String) {
        com.pelvaro.client.Receiver.util.AppLogger.warn(tag, msg)
    }

    override fun logError(tag: String, msg: String) {
        com.pelvaro.client.Receiver.util.AppLogger.error(tag, msg)
    }

    fun trace(tag: String, msg: String) {
        com.pelvaro.client.Receiver.util.AppLogger.debug(tag, msg)
    }
}
