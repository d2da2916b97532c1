/*
 * Gathers a device name and a per-call random ID into a SignalData map, under keys built by
 * Properties.makePropertyName. The Context passed to the constructor must be set before collect
 * runs, since getDeviceName reads Settings.Global through it. If an exception escapes while the
 * map is filled, entries already added stay and one error entry is added.
 */
package com.pelvaro.devicetrust

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

/**
 * Collects the device name and ID.
 */
class NameProperties : SignalCollector {

    override lateinit var mLogger: ILogger

    override val name: String get() = "Name"

    override fun collect(): SignalData {
        val properties = mutableMapOf<String, String>()
        try {
            properties[Properties.makePropertyName("REMOTE_NAME", 1)] = getDeviceName()
            properties[Properties.makePropertyName("REMOTE_ID", 6)] = getDeviceId()
        } catch (e: Exception) {
            properties["Unknown error"] = "Error collecting name properties: ${e.message}"
        }
        return SignalData(properties)
    }

    /**
     * Returns a newly generated random UUID in upper case.
     */
    fun getDeviceId(): String {
        // A new UUID is made on each call, so two collect calls report different REMOTE_ID values.
        return UUID.randomUUID().toString().uppercase()
    }

    private lateinit var context: Context

    constructor(context: Context) {
        this.context = context;
    }

    /**
     * Returns a human-readable device name.
     */
    fun getDeviceName(): String {
        return try {
            // Try to get a more descriptive device name
            val deviceName = Settings.Global.getString(context.contentResolver, "device_name")
            // A null or empty setting falls back to manufacturer plus model, for example "Acme
            // X1".
            deviceName?.takeIf { it.isNotEmpty() }
                ?: "${Build.MANUFACTURER} ${Build.MODEL}"
        } catch (e: Exception) {
            "${Build.MANUFACTURER} ${Build.MODEL}".takeIf { it.isNotBlank() }
                ?: "Unavailable"
        }
    }
}
