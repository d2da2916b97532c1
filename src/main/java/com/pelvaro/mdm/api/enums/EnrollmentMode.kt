package com.pelvaro.mdm.api.enums

import com.google.gson.annotations.SerializedName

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
    @SerializedName("LEGACY")
    LEGACY_DEVICE_ADMIN,
    /**
     * Work Profile mode on Personal Device
     */
    @SerializedName("WP")
    WORK_PROFILE,
    /**
     * Fully Managed Device Owner mode
     */
    @SerializedName("FULLY_MANAGED")
    DEVICE_OWNER,
    /**
     * Dedicated (COSU) device
     */
    @SerializedName("COSU")
    DEDICATED_DEVICE,
    /**
     * Android Enterprise Work Profile on company owned device
     */
    @SerializedName("COPE")
    WORK_PROFILE_ON_COMPANY_OWNED_DEVICE,
    /**
     * No enrollment. Application won't be managed.
     */
    @SerializedName("NONE")
    NONE
}
