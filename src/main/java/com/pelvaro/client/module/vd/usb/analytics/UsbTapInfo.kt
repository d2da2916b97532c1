/*
 * Collects properties of a USB device in one shared instance and turns them into a JSONObject
 * payload. Callers set the fields and then call getTapPayload, which reads their current values.
 */
package com.pelvaro.client.module.vd.usb.analytics

import org.json.JSONArray
import org.json.JSONObject

class UsbTapInfo private constructor() {
    var composite: Boolean = false
    var splitting: Boolean = false
    var ddcPolicyEnforcement: Boolean = false
    var productName: String? = null
    var vendorName: String? = null
    var interfaceClass: Array<String?>? = null
    // Method to generate a JSONObject
    fun getTapPayload(): JSONObject {
        val jsonObject = JSONObject().apply {
            put("composite", composite)
            put("splitting", splitting)
            put("ddcPolicyEnforcement", ddcPolicyEnforcement)

            // Only put non-null properties in the JSON object
            productName?.let { put("productName", it) }
            vendorName?.let { put("vendorName", it) }
            interfaceClass?.let { put("interfaceClass", JSONArray(it)) }
        }
        return jsonObject
    }

    companion object {
        // Volatile keyword ensures that multiple threads handle the INSTANCE variable correctly
        @Volatile
        private var INSTANCE: UsbTapInfo? = null

        @JvmStatic
        fun getInstance(): UsbTapInfo {
            // Returns the stored instance when one exists; otherwise it creates one inside a lock
            // on the companion and stores it.
            return INSTANCE ?: synchronized(this) {
                val instance = UsbTapInfo()
                INSTANCE = instance
                instance
            }
        }
    }
}
