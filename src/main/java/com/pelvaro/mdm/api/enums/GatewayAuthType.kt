package com.pelvaro.mdm.api.enums

import v8.c_2

/**
 * Authentication Type enumeration
 */
enum class GatewayAuthType {
    /** Default authentication */
    @c_2(value = "default", alternate = ["DEFAULT"])
    DEFAULT
}
