package com.pelvaro.devicetrust

/**
 * Object defining unique names for various signal collector types.
 */
@Suppress("unused")
object SignalCollectorNames {
    /**
     * These strings are the names passed to SignalCollectorFactory.create, so changing one changes
     * which collector a caller gets.
     */
    const val DEVICE = "Device"
    const val REGIONAL = "Regional"
    const val DISPLAY = "Display"
    const val POWER = "Power"
    const val HARDWARE = "Hardware"
    const val ANDROID = "Android"
    const val NETWORK = "Network"
    const val CELLULAR = "Cellular"
    const val LOCATION = "Location"
}
