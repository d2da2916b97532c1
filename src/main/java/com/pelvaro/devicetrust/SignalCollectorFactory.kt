package com.pelvaro.devicetrust

import android.content.Context

/**
 * Interface for creating signal collectors of various types.
 */
interface SignalCollectorFactory {
    // Returns a signal collector by name
    fun create(
        name: String,
        signalUpdateListener: SignalUpdateListener?,
        context: Context
    ): SignalCollector?
}
