package com.pelvaro.devicetrust

import android.content.Context
import android.content.pm.PackageManager
import android.view.InputDevice

/**
 * Input properties collector for device input capabilities.
 * 
 * Detects and reports the following input capabilities:
 * - Touch screen support
 * - Hardware keyboard availability
 * - Hardware mouse availability
 * - Stylus/pen support
 * 
 * Each property is reported as "true" or "false".
 * 
 * ## Usage Example
 * ```kotlin
 * val context = applicationContext
 * val collector = InputProperties(context).apply {
 *     mLogger = myLogger
 * }
 * val signals = collector.collect()
 * ```
 * 
 * @see com.pelvaro.devicetrust.SignalCollector
 */
class InputProperties(private val context: Context) : SignalCollector {
    override lateinit var mLogger: ILogger

    /**
     * Collects all input capability properties
     */
    override fun collect(): SignalData {
        val properties = mutableMapOf<String, String?>()
        
        try {
            // The numeric suffixes are passed as given and do not follow the order in which the
            // keys are written.
            properties[Properties.makePropertyName(
                "REMOTE_INPUT_TOUCH",
                4
            )] = detectTouchCapability().toString()
            
            properties[Properties.makePropertyName(
                "REMOTE_INPUT_KEYBOARD",
                1
            )] = detectKeyboardCapability().toString()
            
            properties[Properties.makePropertyName(
                "REMOTE_INPUT_MOUSE",
                2
            )] = detectMouseCapability().toString()
            
            properties[Properties.makePropertyName(
                "REMOTE_INPUT_PEN",
                3
            )] = detectPenCapability().toString()
        } catch (e: Exception) {
            // Keys written before the failure stay in the map next to this error entry, and later
            // keys are skipped.
            properties["INPUT_ERROR"] = "Error collecting input properties: ${e.message}"
        }
        
        return SignalData(properties)
    }
    
    override val name: String
        get() = "Input"
    
    /**
     * Detects if touch input is supported
     */
    fun detectTouchCapability(): Boolean {
        // Any one of the three touch features is enough; if the package manager throws, the result
        // is false.
        return try {
            when {
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) -> true
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) -> true
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) -> true
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Detects if a keyboard or D-pad input device is present.
     * Reports true if detection fails.
     */
    fun detectKeyboardCapability(): Boolean {
        return try {
            val deviceIds = InputDevice.getDeviceIds()
            // A device counts if its source mask holds all bits of SOURCE_KEYBOARD or of
            // SOURCE_DPAD; an empty ID list gives false.
            deviceIds.any { deviceId ->
                val device = InputDevice.getDevice(deviceId)
                // getDevice can return null when a device goes away between listing and lookup,
                // and such a device is not counted.
                device?.let { inputDevice ->
                    val sources = inputDevice.sources
                    (sources and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD) ||
                    (sources and InputDevice.SOURCE_DPAD == InputDevice.SOURCE_DPAD)
                } ?: false
            }
        } catch (e: Exception) {
            // Unlike the other detectors, a failure here reports true.
            true
        }
    }
    
    /**
     * Detects if mouse/trackpad input is present
     */
    fun detectMouseCapability(): Boolean {
        return try {
            val deviceIds = InputDevice.getDeviceIds()
            deviceIds.any { deviceId ->
                val device = InputDevice.getDevice(deviceId)
                device?.let { inputDevice ->
                    val sources = inputDevice.sources
                    (sources and InputDevice.SOURCE_MOUSE == InputDevice.SOURCE_MOUSE)
                } ?: false
            }
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Detects if stylus/pen input is present
     * Uses FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND or a stylus input source for pen detection
     */
    fun detectPenCapability(): Boolean {
        return try {
            // The feature check and the stylus-source scan are both done before combining, so
            // either one alone gives true.
            val hasPenFeature = context.packageManager.hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND
            )
            
            val deviceIds = InputDevice.getDeviceIds()
            val hasStylusSource = deviceIds.any { deviceId ->
                val device = InputDevice.getDevice(deviceId)
                device?.let { inputDevice ->
                    val sources = inputDevice.sources
                    (sources and InputDevice.SOURCE_STYLUS == InputDevice.SOURCE_STYLUS)
                } ?: false
            }
            
            // Any exception in either check gives false, even if the other would have found a pen.
            hasPenFeature || hasStylusSource
        } catch (e: Exception) {
            false
        }
    }
}
