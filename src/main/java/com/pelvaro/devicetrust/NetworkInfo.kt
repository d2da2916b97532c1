/*
 * Holds network details in mutable fields that default to an empty string or false, so a partly
 * filled record never contains nulls.
 */
package com.pelvaro.devicetrust

data class NetworkInfo(
    var name: String = "",
    var description: String = "",
    var status: String = "",
    var type: String = "",
    var ip: String = "",
    var ipv4: String = "",
    var ipv4subnet: String = "",
    var ipv6: String = "",
    var ipv6subnet: String = "",
    var gateway: String = "",
    var dns: String = "",
    var dnssuffix: String = "",
    var wifi: Boolean = false,
    var ssid: String = "",
    var bssid: String = ""
)
