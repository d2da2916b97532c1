/*
 * Setup-check outcome: Success, Failure with the error, or a mismatch that pairs the expected
 * enrollment mode with the actual profile mode.
 */
package com.pelvaro.mdm.api

import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode
import com.pelvaro.mdm.api.enums.EnrollmentMode

sealed class SetupRequirementResult {
    object Success : SetupRequirementResult()
    data class EnrollmentModeMismatch(
        val expected: EnrollmentMode,
        val actual: AndroidEnterpriseProfileMode
    ) : SetupRequirementResult()
    data class Failure(val exception: Throwable) : SetupRequirementResult()
}
