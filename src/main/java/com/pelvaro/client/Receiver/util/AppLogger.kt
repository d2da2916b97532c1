/*
 * Routes static logging calls from app code to one private LoggerImpl, which expands format
 * arguments, puts the current transaction id in front of most messages, and passes the finished
 * text to the LogBackend logger or tracer. That same LoggerImpl is registered with
 * LoggerInitializer when the companion is first used. It is also the LogFilterConfig that supplies
 * the tracing switch and the two sensitive-keyword sets. Several alias methods map other level
 * names onto the same few paths.
 */
package com.pelvaro.client.Receiver.util

import com.pelvaro.client.Receiver.exceptions.CitrixApplicationException
import com.pelvaro.util.LogBackend
import logconfig.LogFilterConfig
import logging.LoggerInitializer

class AppLogger {

    companion object {
        /**
         * Each entry has surrounding spaces, so it can only match whole words inside a message;
         * paddedKeywords returns this set.
         */
        private val sensitiveTokens = hashSetOf(" user ", " pin ", "dsauth ")

        /**
         * keywords returns this set unchanged, without the padding used in sensitiveTokens.
         */
        private val sensitiveKeys = hashSetOf("user", "pin", "url", "http", "https", "dsauth")

        /**
         * One instance serves every call, so all levels share the same formatting and filter
         * settings.
         */
        private val logger: LoggerImpl = LoggerImpl()

        /**
         * Read live by LoggerImpl.isTracing, so changing it at runtime affects later log calls
         * without rebuilding the logger.
         */
        var isDebugEnabled = true

        /**
         * Runs once, on first access to the companion, so registration happens before the first
         * message is forwarded.
         */
        init {
            LoggerInitializer.register(logger)
        }

        @JvmStatic
        fun verbose(tag: String, msgFormat: String, vararg args: String) {
            logger.verbose(tag, msgFormat, *args)
        }

        @JvmStatic
        @JvmOverloads
        fun error(tag: String, msgFormat: String, throwable: Throwable? = null) {
            logger.error(tag, msgFormat, throwable)
        }

        @JvmStatic
        fun info(tag: String, msgFormat: String, vararg args: String) {
            logger.info(tag, msgFormat, *args)
        }

        @JvmStatic
        fun stackTraceOf(throwable: Throwable?): String = logger.stackTraceOf(throwable)

        @JvmStatic
        fun getStackTraceString(throwable: Throwable?): String = stackTraceOf(throwable)

        // The names that callers use for the levels above (those of Logger2 and android.util.Log).
        @JvmStatic
        fun logInfo(tag: String, msg: String) = info(tag, msg)

        @JvmStatic
        fun logWarning(tag: String, msg: String) = warn(tag, msg)

        @JvmStatic
        fun logError(tag: String, msg: String) = error(tag, msg)

        @JvmStatic
        fun e(tag: String, msg: String) = error(tag, msg)

        /** level is an android.util.Log priority: ERROR and above log as errors, WARN as warnings. */
        @JvmStatic
        fun log(tag: String, msg: String, level: Int) = when {
            // ASSERT is above ERROR, so it also logs as an error; DEBUG and VERBOSE both reach the
            // final branch, so Log.DEBUG is sent to verbose.
            level >= android.util.Log.ERROR -> error(tag, msg)
            level == android.util.Log.WARN -> warn(tag, msg)
            level == android.util.Log.INFO -> info(tag, msg)
            else -> verbose(tag, msg)
        }

        @JvmStatic
        fun warn(tag: String, msgFormat: String, vararg args: String) {
            logger.warn(tag, msgFormat, *args)
        }

        @JvmStatic
        fun logWithCode(tag: String, msgFormat: String, code: Int) {
            logger.logWithCode(tag, msgFormat, code)
        }

        @JvmStatic
        fun traceError2(tag: String, feature: String, msgFormat: String, vararg args: String) {
            // The feature goes to the tracer separately from the tag, so one tag can trace under
            // several features.
            logger.traceError3(tag, feature, msgFormat, *args)
        }

        /** A trace with no feature of its own is filed under its tag. */
        @JvmStatic
        fun traceError2(tag: String, msg: String) = traceError2(tag, tag, msg)

        @JvmStatic
        fun traceFatal2(tag: String, feature: String, msgFormat: String, vararg args: String) {
            logger.traceFatal3(tag, feature, msgFormat, *args)
        }

        @JvmStatic
        fun traceInfo2(tag: String, feature: String, msgFormat: String, vararg args: String) {
            logger.traceInfo3(tag, feature, msgFormat, *args)
        }

        @JvmStatic
        fun traceWarning2(tag: String, feature: String, msgFormat: String, vararg args: String) {
            logger.traceWarning3(tag, feature, msgFormat, *args)
        }

        @JvmStatic
        fun debug(tag: String, msgFormat: String, vararg args: String) {
            logger.debug(tag, msgFormat, *args)
        }

        @JvmStatic
        fun errorWithException(tag: String, msgFormat: String, exception: CitrixApplicationException) {
            logger.errorWithException(tag, msgFormat, exception)
        }

        @JvmStatic
        fun severe(tag: String, msgFormat: String, vararg args: String) {
            logger.severe(tag, msgFormat, *args)
        }
    }

    private class LoggerImpl() : LogFilterConfig {
        /**
         * Reads the companion flag on every call instead of caching it.
         */
        override fun isTracing(): Boolean = isDebugEnabled

        override fun keywords(): Set<String> = AppLogger.sensitiveKeys

        override fun paddedKeywords(): Set<String> = AppLogger.sensitiveTokens

        // Fully expand the string format first: do not pass other variadic arguments to any of the
        // individual loggers.
        private fun formatMessage(msgFormat: String, args: Array<out String>, skipPrefix: Boolean = false): String {
            var msg: String = msgFormat
            if (!skipPrefix) {
                msg = prefixMessage(msg)
            }

            if (args.isNotEmpty()) {
                msg = String.format(msg, *args)
            }

            return msg
        }

        private fun prefixMessage(msg: String): String {
            // Fetches the transaction id from DeviceInfo on every message, so a change to the id
            // shows up in the next log line.
            return "${DeviceInfo.getTransactionId()} $msg"
        }

        fun verbose(tag: String, msgFormat: String, vararg args: String) {
            val message: String = formatMessage(msgFormat, args)
            LogBackend.logger().verbose(tag, message)
        }

        fun error(tag: String, msgFormat: String, throwable: Throwable?) {
            // With a throwable, the message goes to exception as given, without prefix or
            // formatting. Without one, it is passed to info and gets the prefix.
            if (throwable != null) {
                LogBackend.logger().exception(tag, msgFormat, throwable)
            } else {
                info(tag, msgFormat)
            }
        }

        fun info(tag: String, msgFormat: String, vararg args: String) {
            val message: String = formatMessage(msgFormat, args)
            LogBackend.logger().info(tag, message)
        }

        fun stackTraceOf(throwable: Throwable?): String = LogBackend.logger().getStackTraceString(throwable)

        fun warn(tag: String, msgFormat: String, vararg args: String) {
            val message: String = formatMessage(msgFormat, args)
            LogBackend.logger().warn(tag, message)
        }

        fun logWithCode(tag: String, msgFormat: String, code: Int) {
            // do not prefix.
            LogBackend.logger().code(tag, msgFormat, code)
        }

        fun traceError3(tag: String, feature: String, msgFormat: String, vararg args: String) {
            val message: String = formatMessage(msgFormat, args)
            LogBackend.tracer().traceError(tag, feature, message)
        }

        fun traceFatal3(tag: String, feature: String, msgFormat: String, vararg args: String) {
            val message: String = formatMessage(msgFormat, args)
            LogBackend.tracer().traceFatal(tag, feature, message)
        }

        fun traceInfo3(tag: String, feature: String, msgFormat: String, vararg args: String) {
            val message: String = formatMessage(msgFormat, args)
            LogBackend.tracer().traceInfo(tag, feature, message)
        }

        fun traceWarning3(tag: String, feature: String, msgFormat: String, vararg args: String) {
            val message: String = formatMessage(msgFormat, args)
            LogBackend.tracer().traceWarning(tag, feature, message)
        }

        fun debug(tag: String, msgFormat: String, vararg args: String) {
            val message: String = formatMessage(msgFormat, args)
            LogBackend.logger().debug(tag, message)
        }

        fun errorWithException(tag: String, msgFormat: String, exception: CitrixApplicationException) {
            // Kotlin string concatenation turns a null exception message into the text "null".
            // severe then adds the prefix and, with no args, skips formatting.
            severe(tag, msgFormat + exception.message)
        }

        fun severe(tag: String, msgFormat: String, vararg args: String) {
            val message: String = formatMessage(msgFormat, args)
            // The severe level writes to the backend's error level.
            LogBackend.logger().error(tag, message)
        }
    }
}
