/*
 * Holds serializable logging preferences that default to INFO level, file output, no clearing,
 * reset on and the WorxMail flag on, and compares two instances field by field.
 */
package com.pelvaro.client.Receiver.logger.data

import com.pelvaro.sdk.core.api.CoreSdk
import com.pelvaro.sdk.logging.api.Logger
import java.io.Serializable

class LogSettings : Serializable {
    var logLevel: Int
    var logTargets: Int
    private val logClear: Boolean
    private val logReset: Boolean
    private val logUseWorxMail: Boolean

    override fun equals(other: Any?): Boolean {
        var isLogSettingsEqual = false
        other as LogSettings
        other.apply {
            // Two settings are equal only when all five fields match, including the three private
            // flags that nothing outside this class can set.
            isLogSettingsEqual =
                (this@LogSettings.logLevel == logLevel && this@LogSettings.logTargets == logTargets && this@LogSettings.logClear == logClear && this@LogSettings.logReset == logReset && this@LogSettings.logUseWorxMail == logUseWorxMail)
        }
        return isLogSettingsEqual
    }

    companion object {
        /**
         * A fixed serial version keeps previously serialized settings readable while the field
         * layout stays compatible.
         */
        private const val serialVersionUID = 1L
    }

    init {
        // Level and targets hold the ordinals of the SDK enums rather than the enum values
        // themselves.
        logLevel = Logger.LoggerLevel.INFO.ordinal
        logTargets = CoreSdk.LoggingTarget.FILE.ordinal
        logClear = false
        logReset = true
        logUseWorxMail = true
    }
}
