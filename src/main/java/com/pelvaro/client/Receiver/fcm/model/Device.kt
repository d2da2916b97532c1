/*
 * Holds a device registration: delivery type, name, token and device type are required, while
 * application, form factor, id, OS and properties default to null.
 */
package com.pelvaro.client.Receiver.fcm.model

import com.squareup.moshi.Json

data class Device(
    val deliveryType: DeliveryType,
    val name: String,
    val token: String,
    val type: Type,
    val application: DeviceApplication? = null,
    val formFactor: String? = null,
    val id: String? = null,
    val os: DeviceOs? = null,
    val properties: Map<String, String>? = null
) {
    enum class DeliveryType(val value: String) {
        @Json(name = "pns") pns("pns"),
        @Json(name = "realTime") realTime("realTime")
    }

    enum class Type(val value: String) {
        @Json(name = "desktop") desktop("desktop"),
        @Json(name = "mobile") mobile("mobile"),
        @Json(name = "web") web("web")
    }
}
