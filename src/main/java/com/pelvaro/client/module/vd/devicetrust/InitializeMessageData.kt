package com.pelvaro.client.module.vd.devicetrust

/**
 * Data in Initialize message from server
 */
data class InitializeMessageData(
    val softwareVersion: String?,
    val licenceId: String?,
    val properties: List<PropertyConfig>?,  // List of property categories to collect
    val propertyCheckInterval: Int = 30000,
    val supportsPartialProperties: Boolean = false,
    val multihop: Boolean = false,
    val multihopProperties: List<String> = emptyList(),
    val multihopPropertiesAgentless: List<Map<String, Any>> = emptyList(),
    val minimumClientVersion: String = ""
)
