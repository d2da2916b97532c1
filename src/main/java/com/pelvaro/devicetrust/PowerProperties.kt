/*
 * Gathers a device power snapshot for the signal collection framework: charging source, a battery
 * level derived from health, and the current power mode. collect calls the three getters in order
 * and stores their strings in one map wrapped in SignalData. Each getter reads fresh system state
 * on every call and keeps no fields, so calls can repeat in any order. Every getter catches its
 * own exceptions and answers "Unavailable" instead of throwing.
 */
package com.pelvaro.devicetrust

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager

class PowerProperties(private val context: Context) : SignalCollector {

    override lateinit var mLogger: ILogger

    override val name: String
        get() = "Power"

    override fun collect(): SignalData {
        val properties = mutableMapOf<String, String>()
        try {
            properties[Properties.makePropertyName("REMOTE_POWER_AC", 1)] = getAC()
            properties[Properties.makePropertyName("REMOTE_POWER_BATTERY", 2)] = getBattery()
            properties[Properties.makePropertyName("REMOTE_POWER_SCHEME", 3)] = getScheme()
        } catch (e: Exception) {
            // Because each getter traps its own errors, this catch only sees failures in building
            // the names or the map, and entries already stored stay beside POWER_ERROR.
            properties["POWER_ERROR"] = e.message ?: "Unknown error"
        }
        return SignalData(properties)
    }

    /**
     * Returns the AC(Alternating Current) status of the device - Offline,Online,Unavailable
     */
    fun getAC(): String {
        return try {
            // A null receiver registers nothing and just returns the last sticky battery
            // broadcast, or null if there is none.
            val intent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            // With no broadcast, plugged becomes -1 and the result is "Offline", not
            // "Unavailable".
            val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1

            when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC,
                BatteryManager.BATTERY_PLUGGED_USB,
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Online"
                else -> "Offline"
            }
        } catch (e: Exception) {
            "Unavailable"
        }
    }

    /**
     * Returns a level derived from the battery health - High,Low,Critical,None,Unavailable
     */
    fun getBattery(): String {
        return try {
            val intent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            val health = intent?.getIntExtra(
                BatteryManager.EXTRA_HEALTH,
                -1
            ) ?: -1

            // Any unlisted health, including BATTERY_HEALTH_UNKNOWN or the -1 fallback, falls to
            // "None".
            when (health) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "High"
                BatteryManager.BATTERY_HEALTH_OVERHEAT,
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Low"
                BatteryManager.BATTERY_HEALTH_DEAD,
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE,
                BatteryManager.BATTERY_HEALTH_COLD -> "Critical"
                else -> "None"
            }
        } catch (e: Exception) {
            "Unavailable"
        }
    }

    /**
     * Returns the active power scheme - Interactive,PowerSaveMode,DeviceIdle,None
     */
    fun getScheme(): String {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isPowerSaveMode = powerManager.isPowerSaveMode
            val isInteractive = powerManager.isInteractive
            val isDeviceIdleMode = powerManager.isDeviceIdleMode

            // Order sets priority: a screen-on device in battery saver reports "PowerSaveMode",
            // not "Interactive".
            when {
                isPowerSaveMode -> "PowerSaveMode"
                isDeviceIdleMode -> "DeviceIdle"
                isInteractive -> "Interactive"
                else -> "None"
            }
        } catch (e: Exception) {
            "Unavailable"
        }
    }
    
}
