package com.pelvaro.util

import android.annotation.SuppressLint
import garrotec.DefaultMaskedWords
import garrotec.LogMasker
import garrotec.SecretProvider
import logging.Logger
import logging.LoggerInitializer
import logging.Tracer

@SuppressLint("AndroidLogDetector")
object AndroidLogger: Logger, Tracer {
    val secrets = DefaultMaskedWords()
    private var secretsDictionary: Set<String>? = null

    private val obfuscator = LogMasker(object : SecretProvider {
            override fun getSecrets(): Set<String> {
                // Double-checked locking keeps concurrent callers from building the set twice; an
                // empty result is not cached, so the build is retried on the next call.
                if (secretsDictionary == null || secretsDictionary!!.isEmpty()) {
                    synchronized(this) {
                        if (secretsDictionary == null || secretsDictionary!!.isEmpty()) {
                            val resultWithoutFilters = secrets.getWords()
                            val filter = LoggerInitializer.config?.keywords()
                            if (!filter.isNullOrEmpty()) {
                                // Removes the configured keywords from the list returned by
                                // getWords, so those words are not masked unless they are among
                                // the padded keywords.
                                resultWithoutFilters.removeAll(filter)
                            }
                            secretsDictionary = LoggerInitializer.config?.paddedKeywords()!! + resultWithoutFilters
                        }
                    }
                }
                return secretsDictionary!!
            }

            override fun isEnabled(): Boolean {
                return Log.shouldObfuscate
            }
        })

    fun postProcessMessage(msgFormat: String): String {
        return msgFormat
    }

    override fun error(tag: String, msgFormat: String) {
        android.util.Log.e(tag, obfuscator.mask(msgFormat))
    }

    /**
     * Only the message is masked; the throwable is passed to Android as it is.
     */
    override fun exception(tag: String, msgFormat: String, exception: Throwable) {
        android.util.Log.e(tag, obfuscator.mask(msgFormat), exception)
    }

    override fun verbose(tag: String, msgFormat: String) {
        android.util.Log.v(tag, obfuscator.mask(msgFormat))
    }

    override fun debug(tag: String, msgFormat: String) {
        android.util.Log.d(tag, obfuscator.mask(msgFormat))
    }

    /**
     * Returns Android's stack trace text without masking.
     */
    override fun getStackTraceString(th: Throwable?): String {
        return android.util.Log.getStackTraceString(th)
    }

    override fun info(tag: String, msgFormat: String) {
        android.util.Log.i(tag, obfuscator.mask(msgFormat))
    }

    override fun warn(tag: String, msgFormat: String) {
        android.util.Log.w(tag, obfuscator.mask(msgFormat))
    }

    override fun traceInfo(tag: String, feature: String, message: String) {
        android.util.Log.i(tag, obfuscator.mask("$feature: $message"))
    }

    override fun traceWarning(tag: String, feature: String, message: String) {
        android.util.Log.w(tag, obfuscator.mask("$feature: $message"))
    }

    override fun traceError(tag: String, feature: String, message: String) {
        android.util.Log.e(tag, obfuscator.mask("$feature: $message"))
    }

    override fun traceFatal(tag: String, feature: String, message: String) {
        android.util.Log.wtf(tag, obfuscator.mask("$feature: $message"))
    }

    /**
     * androidPriority is passed straight to Log.println as the Android priority level.
     */
    override fun code(tag: String, msgFormat: String, androidPriority: Int) {
        android.util.Log.println(androidPriority, tag, obfuscator.mask(msgFormat))
    }
}
