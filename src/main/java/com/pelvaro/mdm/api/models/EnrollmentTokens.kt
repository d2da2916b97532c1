package com.pelvaro.mdm.api.models

/**
 * class for enrollment token data structure.
 * Any changes in the json structure should be updated for the GSON response
 */
data class EnrollmentTokens (

    /**
     * enrollment url for enrolling a user to XME
     */
    val enrollmentUrl: String
)
