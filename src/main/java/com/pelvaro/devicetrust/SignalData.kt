package com.pelvaro.devicetrust

/**
 * Data class to encapsulate signal data and its last update timestamp.
 */
data class SignalData(
    val data: Map<String, Any?>,
    val lastUpdated: Long? = null
)
