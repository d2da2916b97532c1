package com.pelvaro.mdm.api.models

import com.pelvaro.mdm.api.enums.EnrollmentMode

/**
 * class for managed app configuration data structure.
 */

data class ManagedAppConfiguration (

    /**
     * MAM workspace store address
     */
    val workspaceStoreUrl: String?,

    /**
     * Android Enterprise enrollment mode.  See enum for possible values.
     */
    val enrollmentMode: EnrollmentMode,

    /**
     * Single Sign-On key
     */
    val ssoKey: String?,

    /**
     * Single Sign-On crypto key
     */
    val ssoCrptoKey: String?,

    /**
     * MAM app ID
     */
    val mamAppId: String?,

    /**
     * Device ID
     */
    val deviceId: String?
)
