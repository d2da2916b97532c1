package com.pelvaro.mdm.api.enums

import com.google.gson.annotations.SerializedName

/**
 * Authentication Type enumeration
 */
enum class GatewayAuthType {
    /** Default authentication */
    @SerializedName(value = "default", alternate = ["DEFAULT"])
    DEFAULT
}
