/*
 * Callback through which a named signal's new data is pushed.
 */
package com.pelvaro.devicetrust

interface SignalUpdateListener {
    fun onSignalUpdated(name: String, data: SignalData)
}
