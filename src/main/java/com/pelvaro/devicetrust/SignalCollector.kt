package com.pelvaro.devicetrust

/**
 * SignalCollector interface for collecting and managing various signals from device sensors.
 */
interface SignalCollector {
    var mLogger: ILogger

    /**
     * Returns the current signals, with lastUpdated carrying the update time when known.
     */
    fun collect(): SignalData

    val name: String
}
