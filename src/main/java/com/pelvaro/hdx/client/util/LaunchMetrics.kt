/*
 * Records the timestamps of one launch in a shared instance and turns them into a JSON report.
 * Callers set the time fields and resourceName, may add breakdown entries, then call toJson. It
 * adds the request and response phases, rounds the total to seconds, and tags the report with a
 * fresh uppercase random id and the analytics session id.
 */
package com.pelvaro.hdx.client.util

import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Launch performance metrics.
 */
class LaunchMetrics private constructor() {

    private var launchDurationSeconds = 0.0
    private var breakdown: Map<String, Long> = HashMap()

    var resourceName: String? = null
    var startTime: Long = 0
    var requestTime: Long = 0
    var responseTime: Long = 0
    var endTime: Long = 0
    var ackTime: Long = 0

    fun addBreakdownEntry(key: String, value: Long) {
        // A new map is built on each call, and an existing key takes the new value, so repeated
        // toJson calls keep one entry per phase.
        breakdown = breakdown + (key to value)
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        addBreakdownEntry("IcaCtlRequest", (responseTime - requestTime))
        addBreakdownEntry("IcaCtlResponse", (endTime - responseTime))

        // Two-decimal seconds: 12345 ms becomes 12.345, times 100 is 1234.5, rounded to 1235, so
        // 12.35; a negative result is clamped below.
        launchDurationSeconds = Math.round((endTime - startTime) / 1000.0 * 100) / 100.0

        if (launchDurationSeconds < 0) {
            launchDurationSeconds = 0.0
        }

        val json = JSONObject()
        json.put("sessionId", UUID.randomUUID().toString().uppercase(Locale.ROOT))
        json.put("parentSessionId", TapAnalytics.getSessionId())
        json.put("launchDuration", launchDurationSeconds)
        json.put("resourceName", resourceName)
        json.put("launchDurationBreakdown", JSONObject(breakdown))

        return json
    }

    companion object {
        // Shared instance, created on first use under the companion lock.
        @Volatile
        private var instance: LaunchMetrics? = null

        @JvmStatic
        fun getInstance(): LaunchMetrics =
            instance ?: synchronized(this) {
                instance ?: LaunchMetrics().also { instance = it }
            }
    }
}
