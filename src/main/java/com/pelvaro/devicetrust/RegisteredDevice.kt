/*
 * Holds one device registration as typed fields, with Gson key names for JSON, and builds it from
 * a loosely typed map. fromMap reads each known key and falls back to an empty string or false
 * when a key is missing or holds another type. It also keeps the whole source map in dictionary.
 * isValid is a separate check on the same kind of map, so callers can test a map before or after
 * converting it, since fromMap itself never rejects input.
 */
package com.pelvaro.devicetrust

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

// Data class for RegisteredDevice
internal data class RegisteredDevice(
    @SerializedName("url") val url: String = "",
    @SerializedName("pendingUrl") val pendingUrl: String = "",
    @SerializedName("corporateOwned") val corporateOwned: Boolean = false,
    @SerializedName("requestLocation") val requestLocation: Boolean = false,
    @SerializedName("name") val name: String = "",
    @SerializedName("userName") val userName: String = "",
    @SerializedName("userDomain") val userDomain: String = "",
    @SerializedName("userPrincipleName") val userPrincipleName: String = "",
    @SerializedName("userDisplayName") val userDisplayName: String = "",
    @SerializedName("deviceId") val deviceId: String = "",
    @SerializedName("logoPath") val logoPath: String = "",
    @SerializedName("logoETag") val logoETag: String = "",
    @SerializedName("contentPath") val contentPath: String = "",
    @SerializedName("contentETag") val contentETag: String = "",
    @SerializedName("bannerPath") val bannerPath: String = "",
    @SerializedName("bannerETag") val bannerETag: String = "",
    @SerializedName("tenantName") val tenantName: String = "",
    @SerializedName("tenantId") val tenantId: String = "",
    @SerializedName("authentication") val authentication: String = "",
    @SerializedName("credentials") val credentials: String = "",
    @SerializedName("secretKey") val secretKey: String = "",
    val dictionary: Map<String, Any> = emptyMap()
) {
    companion object {
        private val gson = Gson()

        /**
         * True only when secretKey, credentials and deviceId are all non-empty strings; a map
         * whose deviceId is the number 42 fails because the safe cast yields null.
         */
        fun isValid(dictionary: Map<String, Any>): Boolean {
            // as? never throws, so a value of the wrong type is treated like a missing key.
            val secretKey = dictionary["secretKey"] as? String
            val credentials = dictionary["credentials"] as? String
            val deviceId = dictionary["deviceId"] as? String
            // isNullOrEmpty treats null and "" alike, but a string of spaces such as "  " still
            // counts as present.
            return !secretKey.isNullOrEmpty() && !credentials.isNullOrEmpty() && !deviceId.isNullOrEmpty()
        }

        /**
         * Never fails on bad input: a map where corporateOwned is the string "true" still yields
         * corporateOwned = false, since only a real Boolean passes the cast.
         */
        fun fromMap(dictionary: Map<String, Any>): RegisteredDevice {
            // Keys not named below survive only through the dictionary field.
            return RegisteredDevice(
                url = dictionary["url"] as? String ?: "",
                pendingUrl = dictionary["pendingUrl"] as? String ?: "",
                corporateOwned = dictionary["corporateOwned"] as? Boolean ?: false,
                requestLocation = dictionary["requestLocation"] as? Boolean ?: false,
                name = dictionary["name"] as? String ?: "",
                userName = dictionary["userName"] as? String ?: "",
                userDomain = dictionary["userDomain"] as? String ?: "",
                userPrincipleName = dictionary["userPrincipleName"] as? String ?: "",
                userDisplayName = dictionary["userDisplayName"] as? String ?: "",
                deviceId = dictionary["deviceId"] as? String ?: "",
                logoPath = dictionary["logoPath"] as? String ?: "",
                logoETag = dictionary["logoETag"] as? String ?: "",
                contentPath = dictionary["contentPath"] as? String ?: "",
                contentETag = dictionary["contentETag"] as? String ?: "",
                bannerPath = dictionary["bannerPath"] as? String ?: "",
                bannerETag = dictionary["bannerETag"] as? String ?: "",
                tenantName = dictionary["tenantName"] as? String ?: "",
                tenantId = dictionary["tenantId"] as? String ?: "",
                authentication = dictionary["authentication"] as? String ?: "",
                credentials = dictionary["credentials"] as? String ?: "",
                secretKey = dictionary["secretKey"] as? String ?: "",
                dictionary = dictionary
            )
        }
    }
}
