/*
 * Rates each metric of one connection sample from 5 down to 2 against fixed limits through
 * CSIScore, and combines the flagged ones into a single worst score. Limits run excellent, good,
 * fair, and anything past fair is POOR, so these methods never give DISCONNECTED.
 */
package com.pelvaro.csilibrary

/** The scores of one [CSIMetrics] sample, each metric rated on its own. */
class CSIReport(metrics: CSIMetrics) {
    private val rtt = metrics.roundTripTimeInMilliseconds
    private val bandwidth = metrics.estimatedBandwidthInBitsPerSecond
    private val packetLoss = metrics.clientToHostPacketLossPercentage.toInt()
    private val cpu = metrics.cpuUtilizationPercentage.toInt()
    private val memory = metrics.memoryUtilizationPercentage.toInt()
    private val disk = metrics.diskUtilizationPercentage.toInt()
    /**
     * Bytes widen with their sign, so a reading of -70 dBm stays -70.
     */
    private val wifi = metrics.wifiSignalStrengthInDbm.toInt()

    fun getRoundTripTimeInMilliseconds(): Int = rtt
    fun getEstimatedBandwidthInBitsPerSecond(): Long = bandwidth
    fun getWifiSignalStrengthInDbm(): Int = wifi
    fun getCpuUtilizationPercentage(): Int = cpu
    fun getMemoryUtilizationPercentage(): Int = memory
    fun getDiskUtilizationPercentage(): Int = disk

    /**
     * A round trip of 120 ms passes the 150 limit but not 50, so it scores GOOD (4).
     */
    fun getRoundTripTimeScore(): Int = CSIScore.ofLowerIsBetter(rtt.toLong(), 50, 150, 300).score
    fun getEstimatedBandwidthScore(): Int = CSIScore.ofHigherIsBetter(bandwidth, 20_000_000, 5_000_000, 1_500_000).score
    fun getClientToHostPacketLossScore(): Int = CSIScore.ofLowerIsBetter(packetLoss.toLong(), 0, 2, 5).score
    /**
     * A strength of 0 rates EXCELLENT, while -70 dBm misses -67 but reaches -80, so it scores FAIR
     * (3).
     */
    fun getWifiSignalStrengthScore(): Int =
        if (wifi == 0) CSIScore.EXCELLENT.score else CSIScore.ofHigherIsBetter(wifi.toLong(), -55, -67, -80).score
    fun getCpuUtilizationScore(): Int = CSIScore.ofLowerIsBetter(cpu.toLong(), 50, 75, 90).score
    fun getMemoryUtilizationScore(): Int = CSIScore.ofLowerIsBetter(memory.toLong(), 50, 75, 90).score
    fun getDiskUtilizationScore(): Int = CSIScore.ofLowerIsBetter(disk.toLong(), 50, 75, 90).score

    /** The worst score of the metrics flagged in [contributingMetrics]. */
    fun overallScore(contributingMetrics: Long): Int {
        // Seeding the list with EXCELLENT keeps min() off an empty list, so with no flags set the
        // result is 5.
        val scores = mutableListOf(CSIScore.EXCELLENT.score)
        if (contributingMetrics and CSIMetrics.ROUND_TRIP_TIME != 0L) scores += getRoundTripTimeScore()
        if (contributingMetrics and CSIMetrics.PACKET_LOSS != 0L) scores += getClientToHostPacketLossScore()
        // A bandwidth of 0 is left out even when its flag is set.
        if (contributingMetrics and CSIMetrics.BANDWIDTH != 0L && bandwidth != 0L) scores += getEstimatedBandwidthScore()
        if (contributingMetrics and CSIMetrics.WIFI_SIGNAL_STRENGTH != 0L) scores += getWifiSignalStrengthScore()
        return scores.min()
    }
}
