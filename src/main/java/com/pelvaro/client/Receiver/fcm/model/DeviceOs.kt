/*
 * Describes a device's operating system as a required type with an optional version.
 */
package com.pelvaro.client.Receiver.fcm.model

import com.squareup.moshi.Json

data class DeviceOs(
    val type: Type,
    val version: String? = null
) {
    enum class Type(val value: String) {
        @Json(name = "android") android("android"),
        @Json(name = "ios") ios("ios"),
        @Json(name = "linux") linux("linux"),
        @Json(name = "mac") mac("mac"),
        @Json(name = "windows") windows("windows")
    }
}
