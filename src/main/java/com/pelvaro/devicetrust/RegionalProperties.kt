/*
 * Reads the default time zone and locale and returns them as region properties in a SignalData,
 * which Properties.getProperties merges with other collectors' maps. Each getter catches its own
 * exceptions and returns "Unavailable". Any exception that still reaches collect adds
 * REGIONAL_ERROR and keeps the keys already set.
 */
package com.pelvaro.devicetrust

import android.content.Context
import java.util.Locale
import java.util.TimeZone

/**
 * Timezone and locale signals.
 * 3 REMOTE_REGION_* properties.
 */
class RegionalProperties(private val context: Context) : SignalCollector {

    override val name = "Regional"
    override lateinit var mLogger: ILogger

    override fun collect(): SignalData {
        val data = mutableMapOf<String, Any>()
        try {
            // None of these names contains "_X_" and legacy is false, so makePropertyName returns
            // each name unchanged and the index has no effect.
            data[Properties.makePropertyName("REMOTE_REGION_TIMEZONE_OFFSET", 1, false)] = getTimeZoneOffset()
            data[Properties.makePropertyName("REMOTE_REGION_LANGUAGE", 2, false)] = getLanguage()
            data[Properties.makePropertyName("REMOTE_REGION_LOCALE", 3, false)] = getLocale()
        } catch (e: Exception) {
            data["REGIONAL_ERROR"] = e.message ?: "Unknown error"
        }
        return SignalData(data)
    }

    private fun getTimeZoneOffset(): String {
        return try {
            // rawOffset leaves out daylight saving, and integer division truncates: 19800000 ms
            // gives 330, and -18000000 gives -300.
            val offsetMillis = TimeZone.getDefault().rawOffset
            (offsetMillis / 60000).toString() // Minutes from UTC
        } catch (e: Exception) {
            "Unavailable"
        }
    }

    fun getTimeZone(): String {
        return try {
            TimeZone.getDefault().id
        } catch (e: Exception) {
            "Unavailable"
        }
    }

    fun getLanguage(): String {
        return try {
            Locale.getDefault().language
        } catch (e: Exception) {
            "Unavailable"
        }
    }

    /**
     * Locale.toString joins language and country with an underscore, e.g. "en_US".
     */
    fun getLocale(): String {
        return try {
            Locale.getDefault().toString()
        } catch (e: Exception) {
            "Unavailable"
        }
    }
}
