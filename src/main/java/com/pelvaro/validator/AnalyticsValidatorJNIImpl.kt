/*
 * Bridges the analytics validator interface to a native library: loading the class loads the
 * "validator" library once, and each interface method forwards its arguments unchanged to a
 * matching native function and returns that function's result.
 */
package com.pelvaro.validator

import analytics.AnalyticsValidator

class AnalyticsValidatorJNIImpl : AnalyticsValidator {

    companion object {
        /**
         * The companion initializer runs when the class is first initialized, so the library is
         * loaded before any native method can be called.
         */
        init {
            System.loadLibrary("validator")
        }
    }

    private external fun nativeShouldIncludeGeographicalInfo(eventName: String): Boolean

    private external fun nativeDecorateTelemetryAnalyticsMetadata(telemetryAnalyticsPayload: String, errorJson: String): String

    private external fun nativeValidateTelemetryAnalyticsMetadata(telemetryAnalyticsPayload: String, eventName: String): ValidationResultJNI

    /**
     * Geographic-info decision, payload decoration and validation are all computed in native code;
     * Kotlin adds no checks or conversion.
     */
    override fun shouldIncludeGeographicalInfo(eventName: String): Boolean = nativeShouldIncludeGeographicalInfo(eventName)

    override fun decorateTelemetryAnalyticsMetadata(telemetryAnalyticsPayload: String, errorJson: String): String {
        return nativeDecorateTelemetryAnalyticsMetadata(telemetryAnalyticsPayload, errorJson)
    }

    override fun validateTelemetryAnalyticsMetadata(telemetryAnalyticsPayload: String, eventName: String): ValidationResultJNI {
        return nativeValidateTelemetryAnalyticsMetadata(telemetryAnalyticsPayload, eventName)
    }
}
