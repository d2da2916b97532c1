/*
 * Turns the managed restrictions bundle into a ManagedAppConfiguration, reading each setting under
 * its fixed key.
 */
package com.pelvaro.mdm.api.impl

import android.os.Bundle

import com.pelvaro.mdm.api.enums.EnrollmentMode
import com.pelvaro.mdm.api.models.ManagedAppConfiguration

/**
 * @param restrictionConfig the app's managed restrictions bundle.
 */
internal class ManagedAppConfigReader(private val restrictionConfig: Bundle) {

    /**
     * Matching is exact and case-sensitive; a missing key (getString returns null) or any other
     * value, such as "workprofile", gives UNDEFINED.
     */
    private fun readEnrollmentMode(): EnrollmentMode {

        return when (restrictionConfig.getString("citrix.mdm.enroll.mode")) {
            "WorkProfile" -> EnrollmentMode.WORK_PROFILE
            "LegacyDeviceAdmin" -> EnrollmentMode.LEGACY_DEVICE_ADMIN
            "DeviceOwner" -> EnrollmentMode.DEVICE_OWNER
            "DedicatedDevice" -> EnrollmentMode.DEDICATED_DEVICE
            else -> EnrollmentMode.UNDEFINED
        }
    }

    /**
     * String fields are null when their key is absent from the bundle, and each call reads the
     * bundle again.
     */
    fun toManagedAppConfiguration() = ManagedAppConfiguration(
        workspaceStoreUrl = restrictionConfig.getString("citrix.mdm.storeurl"),
        enrollmentMode = readEnrollmentMode(),
        ssoKey = restrictionConfig.getString("citrix.mdm.ssoRandomKey"),
        ssoCrptoKey = restrictionConfig.getString("citrix.mdm.ssoDecryptionKey"),
        mamAppId = restrictionConfig.getString("citrix.mam.app.identifier"),
        deviceId = restrictionConfig.getString("citrix.mdm.deviceId")
    )
}
