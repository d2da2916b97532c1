package com.pelvaro.mdm.api.models

import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode

/**
 * Provider class for Corporate Profile info.
 */
data class AndroidEnterpriseProfile (

    /**
     * The Android Enterprise managed profile mode.
     * Supported modes are listed in [AndroidEnterpriseProfileMode].
     */
    val mode: AndroidEnterpriseProfileMode,

    /**
     * The admin package name used for Android Enterprise delegation such as CERT, etc...
     */
    val adminPackageName: String
)
