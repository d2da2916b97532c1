package com.pelvaro.mdm.api

/**
 * Sealed class to represent the result of a device check-in operation.
 */
sealed class DeviceCheckInResult {
    /**
     * Check-in results split success from a run that had nothing to do.
     */
    object Success : DeviceCheckInResult()
    object NoActionPerformed : DeviceCheckInResult()
    data class Failure(val exception: Throwable) : DeviceCheckInResult()
}
