package com.pelvaro.authmanagerlite.customtab

import com.google.gson.annotations.SerializedName

/**
 * Model class to parse the JSON data returned from DPS.
 */
internal data class DpsResponseData(
    @SerializedName("token")
    val token: String = "",
    @SerializedName("popUrl")
    val popUrl: String = "",
    @SerializedName("popFqdn")
    val popFqdn: String = "",
    @SerializedName("otp")
    val otp: String = ""
)
