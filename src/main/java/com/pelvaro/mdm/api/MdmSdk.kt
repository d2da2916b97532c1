/*
 * Declares the suspending MDM calls: device check-in, fetching the user's enrollment profile,
 * exchanging an SSO secret for enrollment tokens, reading enrollment status, and retrieving that
 * secret.
 */
package com.pelvaro.mdm.api

import com.pelvaro.mdm.api.enums.DeviceEnrollmentStatus
import com.pelvaro.mdm.api.models.EnrollmentProfile
import com.pelvaro.mdm.api.models.EnrollmentTokens

interface MdmSdk {

    suspend fun deviceCheckIn(): DeviceCheckInResult

    suspend fun getEnrollmentProfileForUser(): ApiResultFor<EnrollmentProfile>

    suspend fun getEnrollmentTokens(ssoSecret: String): ApiResultFor<EnrollmentTokens>

    suspend fun getDeviceEnrollmentStatus(): DeviceEnrollmentStatus

    suspend fun retrieveSsoSecret(): ApiResultFor<String>
}
