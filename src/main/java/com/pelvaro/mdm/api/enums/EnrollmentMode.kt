package com.pelvaro.mdm.api.enums

import v8.c_2

/**
 * XenMobile server EnrollmentMode values.
 */
public enum class EnrollmentMode {
    /**
     * Has no serialized-name annotation, unlike the other constants.
     */
    UNDEFINED,
    /**
     * Android Enterprise legacy Device Admin
     */
    @c_2("LEGACY")
    LEGACY_DEVICE_ADMIN,
    /**
     * Work Profile mode on Personal Device
     */
    @c_2("WP")
    WORK_PROFILE,
    /**
     * Fully Managed Device Owner mode
     */
    @c_2("FULLY_MANAGED")
    DEVICE_OWNER,
    /**
     * Dedicated (COSU) device
     */
    @c_2("COSU")
    DEDICATED_DEVICE,
    /**
     * Android Enterprise Work Profile on company owned device
     */
    @c_2("COPE")
    WORK_PROFILE_ON_COMPANY_OWNED_DEVICE,
    /**
     * No enrollment. Application won't be managed.
     */
    @c_2("NONE")
    NONE
}
