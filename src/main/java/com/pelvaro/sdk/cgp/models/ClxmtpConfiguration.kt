/*
 * Holds the settings for a connection: icaContent plus eleven values that match, by name and
 * order, the parameters of the eleven-argument connect method.
 */
package com.pelvaro.sdk.cgp.models

data class ClxmtpConfiguration(
    val icaContent: String,
    val clxmtpCLStr: String,
    val clxmtpCLResourceLocationStr: String,
    val clxmtpCLFolderStr: String,
    val clxmtpCorrelationIdStr: String,
    val clxmtpCustomerIdStr: String,
    val clxmtpPreferredZoneStr: String,
    val clxmtpTelemetryStr: String,
    val clxmtpLaunchMode: Int,
    val clxmtpHostType: Int,
    val clxmtpTimeout: Int,
    val clxmtpNetworkTimeout: Int,
)
