package com.pelvaro.util

import android.util.Log
import logging.Logger
import logging.MaskingConfig
import logging.Tracer
import garrotec.DefaultMaskedWords
import garrotec.LogMasker

/**
 * Logger and Tracer that send every message through LogMasker before it reaches android.util.Log.
 */
object TraceLogger: Logger, Tracer {
    private var cachedItems: Set<String>? = null
    private val formatter = LogMasker(
        object : MaskingConfig {
            override fun isEnabled(): Boolean {
                return LogFacade.isTracing()
            }

            override fun getMaskedWords(): Set<String> {
                // Double-checked caching: the word set is built once, then reused. An empty set
                // counts as not built, so an empty result is rebuilt on every call.
                if (cachedItems == null || cachedItems.isNullOrEmpty() ) {
                    return synchronized(this) {
                        if (cachedItems == null || cachedItems.isNullOrEmpty()) {
                            fallback.getWords().also { set ->
                                LogFacade.getSensitiveWords().also { locals ->
                                    if (!locals.isNullOrEmpty())
                                        // Words returned by getSensitiveWords are taken out of the
                                        // default set, which lets local configuration turn masking
                                        // off for those words.
                                        set.removeAll(locals)
                                }
                                // Add any other strings that should be masked
                                val additionalFields: Set<String> = LogFacade.getSensitiveWordsExtended()!!
                                // The !! above throws if getSensitiveWordsExtended returns null,
                                // and cachedItems then stays unset.
                                cachedItems = additionalFields + set
                            }
                        }
                        cachedItems
                    }!!
                }
                return cachedItems!!
            }
        }
    )

    val fallback = DefaultMaskedWords()

    override fun logDebug(tag: String, msgFormat: String) {
        Log.d(tag, formatter.mask(msgFormat))
    }

    override fun logInfo(tag: String, msgFormat: String) {
        Log.i(tag, formatter.mask(msgFormat))
    }

    override fun logError(tag: String, msgFormat: String) {
        Log.e(tag, formatter.mask(msgFormat))
    }

    override fun logVerbose(tag: String, msgFormat: String) {
        Log.v(tag, formatter.mask(msgFormat))
    }

    override fun logWarning(tag: String, msgFormat: String) {
        Log.w(tag, formatter.mask(msgFormat))
    }

    override fun logException(
        tag: String,
        msgFormat: String,
        exception: Throwable
    ) {
        Log.e(tag, formatter.mask(msgFormat), exception)
    }

    override fun logWithPriority(tag: String, msgFormat: String, priority: Int) {
        Log.println(priority, tag, formatter.mask(msgFormat))
    }

    /**
     * The stack trace is returned without masking.
     */
    override fun getStackTraceString(e: Throwable): String {
        return Log.getStackTraceString(e)
    }

    override fun traceError(
        tag: String,
        feature: String,
        message: String
    ) {
        Log.e(tag, formatter.mask("$feature: $message"))
    }

    override fun traceFatal(
        tag: String,
        feature: String,
        message: String
    ) {
        Log.wtf(tag, formatter.mask("$feature: $message"))
    }

    override fun traceInfo(
        tag: String,
        feature: String,
        message: String
    ) {
        Log.i(tag, formatter.mask("$feature: $message"))
    }

    override fun traceWarning(
        tag: String,
        feature: String,
        message: String
    ) {
        Log.w(tag, formatter.mask("$feature: $message"))
    }

}
