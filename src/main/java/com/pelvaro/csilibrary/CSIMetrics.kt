package com.pelvaro.csilibrary

/** One sample of a session's connection; [contributingMetrics] holds the flags of the metrics that count in the score. */
class CSIMetrics(
    val roundTripTimeInMilliseconds: Int,
    val contributingMetrics: Long,
    val estimatedBandwidthInBitsPerSecond: Long,
    val timestampInMilliseconds: Long,
    val clientToHostPacketLossPercentage: Byte,
    val cpuUtilizationPercentage: Byte,
    val memoryUtilizationPercentage: Byte,
    val diskUtilizationPercentage: Byte,
    val wifiSignalStrengthInDbm: Byte
) {
    companion object {
        const val ROUND_TRIP_TIME = 1L
        const val PACKET_LOSS = 2L
        const val BANDWIDTH = 4L
        const val WIFI_SIGNAL_STRENGTH = 8L
    }
}
