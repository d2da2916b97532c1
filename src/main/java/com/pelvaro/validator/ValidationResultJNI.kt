package com.pelvaro.validator

/**
 * What the native validator returns for an analytics payload: valid, or the error JSON that
 * decorateTelemetryAnalyticsMetadata needs to redact it.
 */
class ValidationResultJNI(val isValid: Boolean, val error: String?)
