/*
 * Holds the mutable state of one lease launch, which ShieldHelper.setShieldInfo fills from
 * shield-info JSON; until then strings are empty, times are zero, the gateway ticket is null and
 * leaseLaunch is false.
 */
package com.pelvaro.hdx.client.shield

data class LeaseLaunchInfo(
    var leaseLaunch: Boolean = false,
    var transactionId: String = "",
    var endpointPublicKey: String = "",
    var gatewayConnectionTicket: String? = null,
    var cloudOffline: String = "",
    var launchPreference: String = "",
    var resourceType: String = "",
    var connLeaseLaunch: String = "",
    var customerId: String = "",
    var connectionType: String = "",
    var resolutionType: String = "",
    var launchType: String = "",
    var connLeaseLaunchStartTime: Long = 0,
    var clxmtpTime: Long = 0,
    var vsrStatus: String = ""
)
