/*
 * Reports fixed operating-system properties under indexed names. Each value comes from its own
 * helper, which falls back to "Unavailable" or null on error.
 */
package com.pelvaro.devicetrust

import android.content.Context
import android.os.Build

class OSProperties(private val context: Context) : SignalCollector {
    override lateinit var mLogger: ILogger

    override fun collect(): SignalData {
        val props = mutableMapOf<String, Any?>()
        try {
            // Indexes are fixed per property, not positional: type uses 4 and platform 5, although
            // platform is written first.
            props[Properties.makePropertyName("REMOTE_OS_NAME", 1)] = getOsName()
            props[Properties.makePropertyName("REMOTE_OS_DESCRIPTION", 2)] = getOsDescription()
            props[Properties.makePropertyName("REMOTE_OS_VERSION", 3)] = getOsVersion()
            props[Properties.makePropertyName("REMOTE_OS_PLATFORM", 5)] = getOsPlatform()
            props[Properties.makePropertyName("REMOTE_OS_TYPE", 4)] = getOsType()
        } catch (e: Exception) {
            // Values written before the failure stay in the map alongside OS_ERROR.
            props["OS_ERROR"] = e.message ?: "Unknown error"
        }
        return SignalData(props)
    }

    override val name: String get() = "OS"

    private fun getOsName(): String? = try {
        "Android"
    } catch (e: Exception) {
        null
    }

    /**
     * The description combines release and API level, for example "Android 14 (API 34)".
     */
    private fun getOsDescription(): String = try {
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    } catch (e: Exception) {
        "Unavailable"
    }

    private fun getOsVersion(): String = try {
        // An empty or null release string is reported as "Unavailable".
        Build.VERSION.RELEASE?.takeIf { it.isNotEmpty() } ?: "Unavailable"
    } catch (e: Exception) {
        "Unavailable"
    }

    private fun getOsPlatform(): String = try {
        // Reports the first supported ABI, for example "arm64-v8a", or "Unavailable" when the list
        // is empty.
        Build.SUPPORTED_ABIS?.firstOrNull() ?: "Unavailable"
    } catch (e: Exception) {
        "Unavailable"
    }

    private fun getOsType(): String? = try {
        "Android"
    } catch (e: Exception) {
        null
    }
}
