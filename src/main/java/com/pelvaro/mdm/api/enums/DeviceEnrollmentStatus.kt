package com.pelvaro.mdm.api.enums

/**
 * Device enrollment status enumeration
 */
enum class DeviceEnrollmentStatus {
    /** Enrollment status is not determined */
    UNDETERMINED,

    /** Device is successfully enrolled */
    SUCCESS,

    /** Device is not enrolled */
    FAILURE
}
