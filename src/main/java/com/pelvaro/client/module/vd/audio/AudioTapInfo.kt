/*
 * Keeps one process-wide set of audio settings and device names, and turns them into a JSON tap
 * payload. Fields start with fixed defaults and are changed on the shared instance from
 * getInstance. getTapPayload reads them on each call and always writes the four core keys. It adds
 * the suppression, cancellation and device keys only when they are non-null. isAudioUsed is never
 * written into the payload.
 */
package com.pelvaro.client.module.vd.audio

import org.json.JSONArray
import org.json.JSONObject

class AudioTapInfo private constructor() {
    var camVersion: Int = 4

    var sourceType: String = "Client"

    var transport: String = "EDT_RELIABLE"

    var codec: String = "Opus"

    /**
     * Null leaves the key out of the payload entirely, rather than writing a JSON null.
     */
    var noiseSuppression: String? = null

    var echoCancellation: String? = null

    var isAudioUsed: Boolean = false

    var renderDevices: Array<TapAudioDevice>? = null
    var captureDevices: Array<TapAudioDevice>? = null

    /**
     * Returns the tap payload in JSON format
     */
    fun getTapPayload(): JSONObject {
        val jsonPayload = JSONObject()
        jsonPayload.put("camVersion", camVersion)
        jsonPayload.put("sourceType", sourceType)
        jsonPayload.put("transport", transport)
        jsonPayload.put("codec", codec)

        if (noiseSuppression != null)
            jsonPayload.put("noiseSuppression", noiseSuppression)

        if (echoCancellation != null)
            jsonPayload.put("echoCancellation", echoCancellation)

        if (renderDevices != null) {
            val renderDevicesList = JSONArray()

            // Only each device's name is written. An empty array still produces the key with an
            // empty list.
            for (dev in this.renderDevices!!) {
                val deviceObj = JSONObject()
                deviceObj.put("name", dev.name)
                renderDevicesList.put(deviceObj)
            }

            jsonPayload.put("renderDevices", renderDevicesList)
        }

        if (captureDevices != null) {
            val captureDevicesList = JSONArray()

            for (dev in this.captureDevices!!) {
                val deviceObj = JSONObject()
                deviceObj.put("name", dev.name)
                captureDevicesList.put(deviceObj)
            }

            jsonPayload.put("captureDevices", captureDevicesList)
        }

        return jsonPayload
    }

    companion object {
        @Volatile
        private var soleInstance: AudioTapInfo? = null

        /**
         * Singleton
         */
        @JvmStatic
        fun getInstance(): AudioTapInfo {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            // The second check inside synchronized stops two racing threads from each creating
            // one.
            return soleInstance ?: synchronized(this) {
                soleInstance ?: AudioTapInfo().also { soleInstance = it }
            }
        }
    }
}
