/*
 * Routes log calls to LogBackend: verbose, debug, performance, stage, step, code and
 * prefixed-error calls go to LogBackend.logger(), while info, warning, error and fatal calls with
 * a feature name go to LogBackend.tracer(). Most messages pass through formatMessage, which
 * prepends the current SessionInfo2 transaction id and applies String.format only when arguments
 * are given. The companion also implements LogFilterConfig: it registers itself with
 * LoggerInitializer when first initialized and supplies two keyword sets. Many short alias methods
 * forward to the same few entry points.
 */
package com.pelvaro.util

import com.pelvaro.hdx.client.util.SessionInfo2
import logconfig.LogFilterConfig
import logging.LoggerInitializer

class LogFacade {
    companion object : LogFilterConfig {
        init {
            // Runs once, when the companion is first initialized, and hands this object to
            // LoggerInitializer as its LogFilterConfig.
            LoggerInitializer.register(this)
        }

        /**
         * Three of the keywords, each with a space on both sides; paddedKeywords() returns this
         * set.
         */
        private val paddedKeywordSet = hashSetOf(" user ", " pin ", " session ")

        /**
         * Five bare keywords returned by keywords(); hostname and host have no padded form.
         */
        private val keywordSet = hashSetOf("user", "pin", "session", "hostname", "host")

        // Prepends the current session's transaction id, when there is one.
        private fun withSessionPrefix(message: String): String {
            // With transaction id "T1", "Login" becomes "T1 Login"; a null id leaves the message
            // unchanged.
            return SessionInfo2.getInstance().transactionId?.let { transactionId ->
                "$transactionId $message"
            } ?: message
        }

        // Applies the arguments to the format; the session prefix is skipped when the caller adds it elsewhere.
        private fun formatMessage(
            msgFormat: String,
            vararg args: String,
            skipPrefix: Boolean = false,
        ): String {
            var message = msgFormat
            if (!skipPrefix) {
                message = withSessionPrefix(message)
            }
            // With no arguments the text never reaches String.format, so "100% done" is logged
            // literally; with arguments, the specifiers must match them or String.format throws.
            if (args.isNotEmpty()) {
                message = String.format(message, *args)
            }
            return message
        }

        @JvmStatic
        fun logInfoFeature(
            tag: String,
            feature: String,
            msgFormat: String,
            vararg args: String,
        ) {
            // Tracer entries carry a feature beside the tag; info() and the plain info aliases
            // reuse the tag as the feature.
            LogBackend.tracer().traceInfo(tag, feature, formatMessage(msgFormat, *args))
        }

        @JvmStatic
        fun logWarningFeature(
            tag: String,
            feature: String,
            msgFormat: String,
            vararg args: String,
        ) {
            LogBackend.tracer().traceWarning(tag, feature, formatMessage(msgFormat, *args))
        }

        @JvmStatic
        fun verbose(tag: String, msgFormat: String, vararg args: String) {
            LogBackend.logger().verbose(tag, formatMessage(msgFormat, *args))
        }

        @JvmStatic
        fun warn(tag: String, msgFormat: String, vararg args: String) {
            // The tag doubles as the feature, so plain warnings go through the tracer, unlike
            // verbose and debug, which use LogBackend.logger().
            logWarningFeature(tag, tag, msgFormat, *args)
        }

        override fun isTracing(): Boolean = false

        override fun keywords(): Set<String> = keywordSet

        override fun paddedKeywords(): Set<String> = paddedKeywordSet

        @JvmStatic
        fun debug(tag: String, msgFormat: String, vararg args: String) {
            LogBackend.logger().debug(tag, formatMessage(msgFormat, *args))
        }

        @JvmStatic
        fun logThrowable(tag: String, message: String, throwable: Throwable) {
            val topFrame: String? = throwable.stackTrace[0]?.toString()
            // Logs the message, CRLF, the throwable's toString, CRLF, a tab and "at " with the
            // first stack frame, at error level with the tag as feature; no arguments follow, so
            // the text skips String.format.
            logErrorFeature(tag, tag, message + "\r\n" + throwable + "\r\n\tat " + topFrame)
        }

        @JvmStatic
        fun error(tag: String, msgFormat: String, vararg args: String) {
            logErrorFeature(tag, tag, msgFormat, *args)
        }

        fun isVerbose(): Boolean = false

        /**
         * Returns the throwable's toString and top frame on two lines; for a null throwable the
         * template renders both as null, giving "null\r\n\tat null".
         */
        @JvmStatic
        fun describeThrowable(throwable: Throwable?): String {
            val description = throwable?.toString()
            val topFrame = throwable?.stackTrace?.get(0)?.toString()
            return "$description\r\n\tat $topFrame"
        }

        @JvmStatic
        fun logInfoThrowable(tag: String, msgFormat: String, throwable: Throwable?) {
            // The throwable's message is appended right after msgFormat with no separator; a null
            // throwable or message appends the text null.
            logInfoFeature(tag, tag, msgFormat + throwable?.message)
        }

        @JvmStatic
        fun info(tag: String, msgFormat: String, vararg args: String) {
            logInfoFeature(tag, tag, msgFormat, *args)
        }

        /**
         * Logs the throwable through logger().exception under modulePrefix + "Error_" + name, so
         * "Auth" and "Timeout" give "AuthError_Timeout"; no transaction id is added.
         */
        @JvmStatic
        fun errorPrefixed(
            tag: String,
            modulePrefix: String,
            name: String,
            throwable: Throwable,
        ) {
            LogBackend.logger().exception(tag, modulePrefix + "Error_" + name, throwable)
        }

        @JvmStatic
        fun reportError(
            tag: String,
            modulePrefix: String,
            msgFormat: String,
            vararg args: String,
        ) {
            // Only the module prefix gets the transaction id and the formatted part skips it, so
            // the id appears once at the front: id "T1", prefix "Auth", format "code %s" and
            // argument "7" give "T1 AuthError_code 7".
            LogBackend.logger().error(
                tag,
                withSessionPrefix(modulePrefix) + "Error_" + formatMessage(msgFormat, *args, skipPrefix = true),
            )
        }

        fun logPerformance(
            phaseName: String,
            stepName: String? = null,
            action: String,
        ) {
            // The timestamp is epoch milliseconds. For example, beginStep("Login", "Auth") logs "T1
            // Login__Auth__Begin: 123456", and without a step, "T1 Login__Begin: 123456".
            val message =
                if (stepName != null) {
                    String.format(
                        "%s__%s__%s: %s",
                        withSessionPrefix(phaseName),
                        stepName,
                        action,
                        System.currentTimeMillis(),
                    )
                } else {
                    String.format(
                        "%s__%s: %s",
                        withSessionPrefix(phaseName),
                        action,
                        System.currentTimeMillis(),
                    )
                }

            LogBackend.logger().info("HDX_Session_Performance", message)
        }

        /**
         * This works like reportError, but the marker is "Stage_" and it logs at info level.
         */
        @JvmStatic
        fun logStage(
            tag: String,
            modulePrefix: String,
            msgFormat: String,
            vararg args: String,
        ) {
            LogBackend.logger().info(
                tag,
                withSessionPrefix(modulePrefix) + "Stage_" + formatMessage(msgFormat, *args, skipPrefix = true),
            )
        }

        /**
         * This works like logStage, but the marker is "Step_" and it logs at debug level.
         */
        @JvmStatic
        fun logStep(
            tag: String,
            modulePrefix: String,
            msgFormat: String,
            vararg args: String,
        ) {
            LogBackend.logger().debug(
                tag,
                withSessionPrefix(modulePrefix) + "Step_" + formatMessage(msgFormat, *args, skipPrefix = true),
            )
        }

        /**
         * Begin and End lines for one phase differ only in the action word and timestamp, so the
         * elapsed milliseconds are the difference of the two numbers.
         */
        @JvmStatic
        fun beginPhase(phaseName: String) {
            logPerformance(phaseName, action = "Begin")
        }

        @JvmStatic
        fun beginStep(phaseName: String, stepName: String) {
            logPerformance(phaseName, stepName, "Begin")
        }

        @JvmStatic
        fun endPhase(phaseName: String) {
            logPerformance(phaseName, action = "End")
        }

        @JvmStatic
        fun endStep(phaseName: String, stepName: String) {
            logPerformance(phaseName, stepName, "End")
        }

        @JvmStatic
        fun logCode(tag: String, msgFormat: String, code: Int) {
            // Hands the tag, the unformatted text and the code straight to logger().code, with no
            // transaction id.
            LogBackend.logger().code(tag, msgFormat, code)
        }

        @JvmStatic
        fun logErrorFeature(
            tag: String,
            feature: String,
            msgFormat: String,
            vararg args: String,
        ) {
            LogBackend.tracer().traceError(tag, feature, formatMessage(msgFormat, *args))
        }

        fun logFatalFeature(
            tag: String,
            feature: String,
            msgFormat: String,
            vararg args: String,
        ) {
            LogBackend.tracer().traceFatal(tag, feature, formatMessage(msgFormat, *args))
        }

        /** The facade itself, for callers that hold it as a logger object. */
        val logger: Companion
            get() = this

        val instance: Companion
            get() = this

        // The names below are other names that callers use for the members above.
        @JvmStatic
        fun logVerbose(tag: String, msgFormat: String, vararg args: String) = verbose(tag, msgFormat, *args)

        @JvmStatic
        fun logDebug(tag: String, msgFormat: String, vararg args: String) = debug(tag, msgFormat, *args)

        @JvmStatic
        fun logInfo(tag: String, msgFormat: String, vararg args: String) = info(tag, msgFormat, *args)

        @JvmStatic
        fun logWarningSimple(tag: String, msgFormat: String, vararg args: String) = warn(tag, msgFormat, *args)

        @JvmStatic
        fun logError(tag: String, msgFormat: String, vararg args: String) = error(tag, msgFormat, *args)

        /**
         * The single-letter forms take one message and no arguments, so the text never reaches
         * String.format.
         */
        @JvmStatic
        fun v(tag: String, message: String) = verbose(tag, message)

        @JvmStatic
        fun d(tag: String, message: String) = debug(tag, message)

        @JvmStatic
        fun i(tag: String, message: String) = info(tag, message)

        @JvmStatic
        fun w(tag: String, message: String) = warn(tag, message)

        @JvmStatic
        fun e(tag: String, message: String) = error(tag, message)

        /**
         * With two arguments the tag doubles as the feature; the three-argument overload below
         * takes an explicit feature.
         */
        @JvmStatic
        fun log(tag: String, message: String) = info(tag, message)

        @JvmStatic
        fun log(tag: String, feature: String, message: String) = logInfoFeature(tag, feature, message)

        @JvmStatic
        fun logWithCategory(tag: String, feature: String, message: String) = logInfoFeature(tag, feature, message)

        @JvmStatic
        fun infoWithCategory(tag: String, feature: String, message: String) = logInfoFeature(tag, feature, message)

        @JvmStatic
        fun logWarning(tag: String, message: String) = warn(tag, message)

        @JvmStatic
        fun logWarning(tag: String, feature: String, message: String) = logWarningFeature(tag, feature, message)

        @JvmStatic
        fun logModuleWarning(tag: String, feature: String, message: String) = logWarningFeature(tag, feature, message)

        @JvmStatic
        fun errorWithDetail(tag: String, feature: String, message: String) = logErrorFeature(tag, feature, message)

        @JvmStatic
        fun logException(tag: String, message: String, throwable: Throwable) = logThrowable(tag, message, throwable)

        @JvmStatic
        fun exception(tag: String, message: String, throwable: Throwable) = logThrowable(tag, message, throwable)

        /**
         * infoPrefixed maps to logStage and debugPrefixed to logStep, whereas errorPrefixed above
         * logs a throwable instead of forwarding to reportError.
         */
        @JvmStatic
        fun infoPrefixed(tag: String, modulePrefix: String, msgFormat: String, vararg args: String) =
            logStage(tag, modulePrefix, msgFormat, *args)

        @JvmStatic
        fun debugPrefixed(tag: String, modulePrefix: String, msgFormat: String, vararg args: String) =
            logStep(tag, modulePrefix, msgFormat, *args)

        /** Writes the whole profile (its toString) at debug level. */
        @JvmStatic
        fun logProfile(profile: Any?) = debug("Profile", profile.toString())
    }
}
