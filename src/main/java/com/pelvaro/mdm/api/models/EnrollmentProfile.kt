package com.pelvaro.mdm.api.models

/**
 * class for enrollment profile data structure.
 * Any change in the json structure should be updated for the GSON response
 */
data class EnrollmentProfile (

    /**
     * Enrollment profile name
     */
    val name: String,

    /**
     * Optional enrollment profile description
     */
    val description: String?,

    /**
     * Android Enterprise enrollment type data structure
     * As specified in [EnrollmentType] for api documentation
     */
    val androidEnrollmentType: EnrollmentType
)
