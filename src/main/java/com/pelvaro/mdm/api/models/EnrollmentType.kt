package com.pelvaro.mdm.api.models

import com.pelvaro.mdm.api.enums.EnrollmentMode

/**
 * class for Android Enterprise enrollment type data structure.
 */
data class EnrollmentType (

    /**
     * Enforce workspace app flag, true means AppConfig will include definition
     */
    val enforceWorkspaceApp: Boolean,

    /**
     * Device management flag, true enforces device management
     */
    val deviceManagement: Boolean,

    /**
     * "Requires XenMobile MAM" flag
     */
    val citrixMamRequired: Boolean,

    /**
     * Allowed enrollment modes
     */
    val managementType: Array<EnrollmentMode>,

    /**
     * Gateway server definition (if present) the delivered AppConfig
     * will contain the gateway server definition
     */
    val gatewayServer: GatewayServer?
) {
    // Arrays are compared and hashed by content
    override fun equals(other: Any?): Boolean {
        // Same reference is equal at once; the class check makes a subclass or null unequal before
        // the cast.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EnrollmentType

        if (enforceWorkspaceApp != other.enforceWorkspaceApp) return false
        if (deviceManagement != other.deviceManagement) return false
        if (citrixMamRequired != other.citrixMamRequired) return false
        // Compared by content, since array equality on its own checks identity, so two profiles
        // listing the same modes in the same order are equal only this way.
        if (!managementType.contentEquals(other.managementType)) return false
        if (gatewayServer != other.gatewayServer) return false

        return true
    }

    /**
     * Fields are folded in with multiplier 31 in the order equals compares them, with a null
     * gateway counting as 0.
     */
    override fun hashCode(): Int {
        var result = enforceWorkspaceApp.hashCode()
        result = 31 * result + deviceManagement.hashCode()
        result = 31 * result + citrixMamRequired.hashCode()
        // Hashed by content to match equals, so equal objects land in the same hash bucket.
        result = 31 * result + managementType.contentHashCode()
        result = 31 * result + (gatewayServer?.hashCode() ?: 0)
        return result
    }
}
