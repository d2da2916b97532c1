package com.pelvaro.hdx.client.gui.toolbar.csi

/**
 * A data class to hold all metric values for a given timestamp.
 */
data class CsiLogData(
    var timestamp: String = "",
    var score: Int = 0,
    var scoreStatus: String = "",
    var latency: String = "",
    var bandwidth: String = "",
    var signalStrength: String = "",
    var cpu: String = "",
    var memory: String = "",
    var disk: String = "",
    var fps: String = ""
)
