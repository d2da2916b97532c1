/*
 * Gives static logging entry points, and its companion also serves as the PolicyProvider passed to
 * LoggerInitializer when the companion is first initialized. The policy allows logging, sets no
 * allow list, and blocks the "id" key through ignoredKeys. Debug goes to the logger's verbose
 * level and warn goes to its error level. Both format the message only when arguments are passed.
 */
package com.pelvaro.Receiver.managepolicy

import app.diagnostics.PolicyProvider
import logging.LoggerInitializer
import logging2.ObfuscatingLogger

class ManagePolicyLogger {

    companion object : PolicyProvider {

        init {
            LoggerInitializer.initialize(this)
        }

        @JvmStatic
        val logger = ObfuscatingLogger()

        @JvmStatic
        val ignoredKeys = hashSetOf("id")

        // Formats only when arguments are given; otherwise the message is used as is
        private fun formatMessage(msgFormat: String, vararg args: String): String {
            var message = msgFormat
            if (args.isNotEmpty()) {
                message = String.format(msgFormat, *args)
            }
            return message
        }

        override fun isAllowed(): Boolean = true
        override fun getAllowedKeys(): Set<String>? = null
        override fun getBlockedKeys(): Set<String> = ignoredKeys

        @JvmStatic
        fun debug(tag: String, msgFormat: String, vararg args: String) = logger.logVerbose(tag, formatMessage(msgFormat, *args))

        @JvmStatic
        fun warnException(tag: String, s: String, e: Exception) = warn(tag, s + e.message)

        @JvmStatic
        fun warn(tag: String, msgFormat: String, vararg args: String) = logger.logError(tag, formatMessage(msgFormat, *args))

        @JvmStatic
        fun describeThrowable(t: Throwable): String = logger.formatThrowable(t)
    }
}
