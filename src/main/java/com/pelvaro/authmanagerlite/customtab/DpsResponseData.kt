package com.pelvaro.authmanagerlite.customtab

import v8.c_2

/**
 * Model class to parse the JSON data returned from DPS.
 */
internal data class DpsResponseData(
    @c_2("token")
    val token: String = "",
    @c_2("popUrl")
    val popUrl: String = "",
    @c_2("popFqdn")
    val popFqdn: String = "",
    @c_2("otp")
    val otp: String = ""
)
