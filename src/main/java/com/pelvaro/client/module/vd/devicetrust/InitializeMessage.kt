package com.pelvaro.client.module.vd.devicetrust

/**
 * Initialize message from server.
 */
data class InitializeMessage(
    val id: String,
    val index: Int,
    val time: String,  // Timestamp of the message
    val version: Int = 1,
    val data: InitializeMessageData
)
