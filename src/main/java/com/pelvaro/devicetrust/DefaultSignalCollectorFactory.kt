/*
 * Maps a signal name to a new collector for the context. Several names have an extra alias, such
 * as "OS" for the Android collector.
 */
package com.pelvaro.devicetrust

import android.content.Context

/**
 * Builds the collector for a signal name; names it does not know give null.
 */
class DefaultSignalCollectorFactory : SignalCollectorFactory {
    override fun create(
        name: String,
        signalUpdateListener: SignalUpdateListener?,
        context: Context
    ): SignalCollector? = when (name) {
        SignalCollectorNames.DEVICE, "Name" -> NameProperties(context)
        SignalCollectorNames.REGIONAL -> RegionalProperties(context)
        SignalCollectorNames.POWER -> PowerProperties(context)
        SignalCollectorNames.HARDWARE -> HardwareProperties(context)
        SignalCollectorNames.ANDROID, "OS" -> OSProperties(context)
        "Input" -> InputProperties(context)
        // Network and location collectors need the update listener; without one, these names give
        // null, as unknown names do.
        SignalCollectorNames.NETWORK -> signalUpdateListener?.let { NetworkProperties(context, it) }
        SignalCollectorNames.LOCATION -> signalUpdateListener?.let { LocationSensorProvider(context, it) }
        else -> null
    }
}
