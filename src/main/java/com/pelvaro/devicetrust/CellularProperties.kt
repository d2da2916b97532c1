/*
 * Reads the carrier name, network country and whether the SIM is ready from TelephonyManager, and
 * returns them as one SignalData map under numbered property names.
 */
package com.pelvaro.devicetrust

import android.content.Context
import android.telephony.TelephonyManager

/**
 * Collects the mobile network's carrier, country and SIM state.
 */
class CellularProperties(private val context: Context) : SignalCollector {

    override lateinit var mLogger: ILogger

    override val name: String
        get() = "Cellular"

    override fun collect(): SignalData {
        val properties = mutableMapOf<String, Any?>()
        try {
            // With no telephony service, both names read "Unavailable" and SIM ready is false.
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            properties[Properties.makePropertyName("REMOTE_CELLULAR_CARRIER", 1)] =
                telephony?.networkOperatorName ?: "Unavailable"
            properties[Properties.makePropertyName("REMOTE_CELLULAR_COUNTRY", 2)] =
                telephony?.networkCountryIso ?: "Unavailable"
            properties[Properties.makePropertyName("REMOTE_CELLULAR_SIM_READY", 3)] =
                telephony?.simState == TelephonyManager.SIM_STATE_READY
        } catch (e: Exception) {
            // A failure keeps the entries already set and adds the message under CELLULAR_ERROR.
            properties["CELLULAR_ERROR"] = e.message ?: "Unknown error"
        }
        return SignalData(properties)
    }
}
