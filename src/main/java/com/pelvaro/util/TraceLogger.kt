/*
 * Implements Logger and Tracer by passing every message through a LogMasker before writing it to
 * Android Log at the matching priority, with trace calls first formatted as "feature: message".
 * The masker's secret provider takes isEnabled from the registered config's isTracing flag, false
 * with no config, and builds its word set lazily: the default masked words minus the config's
 * keywords, plus its paddedKeywords, cached once the result is non-empty.
 */
package com.pelvaro.util

import android.util.Log
import logging.Logger
import logging.LoggerInitializer
import logging.Tracer
import garrotec.DefaultMaskedWords
import garrotec.LogMasker
import garrotec.SecretProvider

object TraceLogger: Logger, Tracer {
    /**
     * Null until first built; an empty result is stored but treated as unbuilt, so it is rebuilt
     * on every call.
     */
    private var cachedItems: Set<String>? = null
    private val formatter = LogMasker(
        object : SecretProvider {
            override fun isEnabled(): Boolean {
                return LoggerInitializer.config?.isTracing() ?: false
            }

            override fun getSecrets(): Set<String> {
                // Double-checked: the cache is read without the lock, and only a miss enters
                // synchronized on the provider instance.
                if (cachedItems == null || cachedItems.isNullOrEmpty() ) {
                    return synchronized(this) {
                        if (cachedItems == null || cachedItems.isNullOrEmpty()) {
                            fallback.getWords().also { set ->
                                LoggerInitializer.config?.keywords().also { locals ->
                                    if (!locals.isNullOrEmpty())
                                        // Words returned by keywords are taken out of the
                                        // default set, which lets local configuration turn masking
                                        // off for those words.
                                        set.removeAll(locals)
                                }
                                // Add any other strings that should be masked
                                val additionalFields: Set<String> = LoggerInitializer.config?.paddedKeywords()!!
                                // The !! above throws if no config is registered,
                                // and cachedItems then stays unset.
                                cachedItems = additionalFields + set
                            }
                        }
                        // Either the set just built or one another thread stored while this one
                        // waited for the lock.
                        cachedItems
                    }!!
                }
                return cachedItems!!
            }
        }
    )

    val fallback = DefaultMaskedWords()

    override fun debug(tag: String, msgFormat: String) {
        Log.d(tag, formatter.mask(msgFormat))
    }

    override fun info(tag: String, msgFormat: String) {
        Log.i(tag, formatter.mask(msgFormat))
    }

    override fun error(tag: String, msgFormat: String) {
        Log.e(tag, formatter.mask(msgFormat))
    }

    override fun verbose(tag: String, msgFormat: String) {
        Log.v(tag, formatter.mask(msgFormat))
    }

    override fun warn(tag: String, msgFormat: String) {
        Log.w(tag, formatter.mask(msgFormat))
    }

    override fun exception(
        tag: String,
        msgFormat: String,
        exception: Throwable
    ) {
        Log.e(tag, formatter.mask(msgFormat), exception)
    }

    /**
     * The priority is passed straight to Log.println, e.g. Log.WARN, after masking.
     */
    override fun code(tag: String, msgFormat: String, priority: Int) {
        Log.println(priority, tag, formatter.mask(msgFormat))
    }

    /**
     * Only method here that does no masking; it returns Android's stack-trace text for e.
     */
    override fun getStackTraceString(e: Throwable?): String {
        return Log.getStackTraceString(e)
    }

    override fun traceError(
        tag: String,
        feature: String,
        message: String
    ) {
        // Feature and message are joined before masking, e.g. "Auth" and "failed" give "Auth:
        // failed".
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
