/*
 * Writes a message at most once per interval for each tag, at error level despite the method name,
 * keeping one throttler per tag in a concurrent map. The interval is fixed by the first call for a
 * tag, and later intervalMs values are ignored.
 */
package com.pelvaro.hdx.client.util

import com.pelvaro.util.LogFacade
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object LogThrottled {

    private val throttlers = ConcurrentHashMap<String, TagThrottler>()

    fun logDebug(
        tag: String,
        logTag: String,
        message: String,
        intervalMs: Long = 1000
    ) {
        val throttler = throttlers.computeIfAbsent(tag) {
            TagThrottler(interval = intervalMs)
        }
        val currentTime = System.currentTimeMillis()

        val lastLog = throttler.lastLogTime.get()
        if (currentTime - lastLog >= throttler.interval) {
            // Only the thread whose compareAndSet wins does the logging, so racing callers print
            // once per window.
            if (throttler.lastLogTime.compareAndSet(lastLog, currentTime)) {
                LogFacade.logger.e(logTag, "Throttled log- $message")
            }
        }
    }

    private data class TagThrottler(
        val lastLogTime: AtomicLong = AtomicLong(0),
        val interval: Long
    )
}
