/*
 * Picks how often, in minutes, the service endpoint is fetched and settings are synced. A debug
 * build uses the debug interval, an "internalNormal64" flavor uses the internal one, and anything
 * else uses the release one. The no-argument getters always give the release values.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils

object GacsConstants {
    // endpoint fetch repeat interval
    const val GACS_ENDPOINT_REPEAT_INTERVAL_RELEASE_MINUTES = 1440 //minutes -> 24 hours
    const val GACS_ENDPOINT_REPEAT_INTERVAL_DEBUG_MINUTES = 20 // minutes
    const val GACS_ENDPOINT_REPEAT_INTERVAL_INTERNAL_MINUTES = 20 // minutes
    // settings sync repeat interval
    const val SETTINGS_REPEAT_INTERVAL_RELEASE_MINUTES = 30 // minutes
    const val SETTINGS_REPEAT_INTERVAL_DEBUG_MINUTES = 15 // minutes
    const val SETTINGS_REPEAT_INTERVAL_INTERNAL_MINUTES = 15 // minutes

    const val GACS_DOMAIN = "com.pelvaro.gacsclientlib.android.error"

    const val SUB_PRODUCT_NAME = ""

    /**
     * isDebug is checked first, so a debug build of the internal flavor still gets 20. The flavor
     * match ignores case, so "InternalNormal64" also selects the internal interval.
     */
    fun getGacsEndpointIntervalForFlavor(flavor: String, isDebug: Boolean): Int {
        return when {
            isDebug -> GACS_ENDPOINT_REPEAT_INTERVAL_DEBUG_MINUTES
            flavor.equals("internalNormal64", ignoreCase = true) -> GACS_ENDPOINT_REPEAT_INTERVAL_INTERNAL_MINUTES
            else -> GACS_ENDPOINT_REPEAT_INTERVAL_RELEASE_MINUTES
        }
    }

    /**
     * The flavor and flags are fixed to "normal64" and false, so this always returns 1440 minutes.
     */
    fun getGacsEndpointRepeatIntervalMinutes(): Int {
        return getGacsEndpointIntervalForFlavor("normal64", false)
    }

    fun getSettingsIntervalForFlavor(flavor: String, isDebug: Boolean): Int {
        return when {
            isDebug -> SETTINGS_REPEAT_INTERVAL_DEBUG_MINUTES
            flavor.equals("internalNormal64", ignoreCase = true) -> SETTINGS_REPEAT_INTERVAL_INTERNAL_MINUTES
            else -> SETTINGS_REPEAT_INTERVAL_RELEASE_MINUTES
        }
    }

    /**
     * The flavor and flags are fixed, so this always returns 30 minutes.
     */
    fun getSettingsRepeatIntervalMinutes(): Int {
        return getSettingsIntervalForFlavor("normal64", false)
    }
}
