package com.pelvaro.util

import android.annotation.SuppressLint
import o4.SecretDictionaryProvider
import o4.StandardLogger
import o4.TraceLogger
import p4.LogObfuscator
import p4.LogSecrets

@SuppressLint("AndroidLogDetector")
object AndroidLogger: StandardLogger, TraceLogger {
    val secrets = LogSecrets()
    private var secretsDictionary: Set<String>? = null

    private val obfuscator = LogObfuscator(object : SecretDictionaryProvider {
            override fun getSecretDictionary(): Set<String> {
                // Double-checked lazy build. An empty set also counts as unbuilt, so an empty
                // result is rebuilt on every call.
                if (secretsDictionary == null || secretsDictionary!!.isEmpty()) {
                    // Locks on the provider object, so only one thread builds the dictionary at a
                    // time.
                    synchronized(this) {
                        if (secretsDictionary == null || secretsDictionary!!.isEmpty()) {
                            val resultWithoutFilters = secrets.secretWords()
                            val filter = Log.filterBaseSecretKeyWords()
                            if (!filter.isNullOrEmpty()) {
                                // removeAll changes the set returned by secretWords in place.
                                resultWithoutFilters.removeAll(filter)
                            }
                            // Base keywords are added after the filter runs, so the filter removes
                            // only words from secrets, not from Log.secretKeyWords. Throws if
                            // Log.secretKeyWords is null.
                            secretsDictionary = Log.secretKeyWords!! + resultWithoutFilters
                        }
                    }
                }
                return secretsDictionary!!
            }

            override fun shouldObfuscateLog(): Boolean {
                return Log.shouldObfuscate
            }
        })

    /**
     * Returns its input unchanged.
     */
    fun postProcessMessage(msgFormat: String): String {
        return msgFormat
    }

    override fun error(tag: String, msgFormat: String) {
        android.util.Log.e(tag, obfuscator.obfuscate(msgFormat))
    }

    override fun error(tag: String, msgFormat: String, exception: Throwable) {
        android.util.Log.e(tag, obfuscator.obfuscate(msgFormat), exception)
    }

    override fun verbose(tag: String, msgFormat: String) {
        android.util.Log.v(tag, obfuscator.obfuscate(msgFormat))
    }

    override fun debug(tag: String, msgFormat: String) {
        android.util.Log.d(tag, obfuscator.obfuscate(msgFormat))
    }

    override fun getStackTraceString(th: Throwable?): String {
        return android.util.Log.getStackTraceString(th)
    }

    override fun info(tag: String, msgFormat: String) {
        android.util.Log.i(tag, obfuscator.obfuscate(msgFormat))
    }

    override fun warn(tag: String, msgFormat: String) {
        android.util.Log.w(tag, obfuscator.obfuscate(msgFormat))
    }

    override fun traceInfo(tag: String, feature: String, message: String) {
        android.util.Log.i(tag, obfuscator.obfuscate("$feature: $message"))
    }

    override fun traceWarning(tag: String, feature: String, message: String) {
        android.util.Log.w(tag, obfuscator.obfuscate("$feature: $message"))
    }

    override fun traceError(tag: String, feature: String, message: String) {
        android.util.Log.e(tag, obfuscator.obfuscate("$feature: $message"))
    }

    override fun traceFatal(tag: String, feature: String, message: String) {
        android.util.Log.wtf(tag, obfuscator.obfuscate("$feature: $message"))
    }

    override fun print(tag: String, msgFormat: String, androidPriority: Int) {
        android.util.Log.println(androidPriority, tag, obfuscator.obfuscate(msgFormat))
    }
}
