package analytics

import com.pelvaro.validator.ValidationResultJNI

/**
 * Checks an analytics event's payload before it is sent, and redacts what fails the check.
 */
interface AnalyticsValidator {
    fun shouldIncludeGeographicalInfo(eventName: String): Boolean

    fun decorateTelemetryAnalyticsMetadata(telemetryAnalyticsPayload: String, errorJson: String): String

    fun validateTelemetryAnalyticsMetadata(telemetryAnalyticsPayload: String, eventName: String): ValidationResultJNI
}
