package com.pelvaro.client.Receiver.shield.utils

/**
 * Turns a connection-lease launch's telemetry dimensions into analytics event parameters.
 */
object TelemetryLaunchUtils {

    /** The dimensions with their values as text; null when the event carries none. */
    fun extractParams(dimension: Map<String, Any>): Map<String, String>? =
        if (dimension.isEmpty()) null else dimension.mapValues { it.value.toString() }
}
