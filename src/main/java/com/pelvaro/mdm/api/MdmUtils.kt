/*
 * Declares the device-side helpers the SDK relies on: reading the managed app configuration and
 * the current Android Enterprise profile, recognising setup apps and particular packages, checking
 * setup prerequisites and starting enrollment.
 */
package com.pelvaro.mdm.api

import android.app.Activity
import android.content.Intent
import com.pelvaro.mdm.api.models.AndroidEnterpriseProfile
import com.pelvaro.mdm.api.models.EnrollmentTokens
import com.pelvaro.mdm.api.models.ManagedAppConfiguration

interface MdmUtils {

    /**
     * Business logic:
     * - Get managed configurations
     * - Get current enroll mode(current profile)
     * - Check if this setup app
     */

    fun getCurrentExecutionProfile(): AndroidEnterpriseProfile

    fun getMdmManagedAppConfigurations(): ManagedAppConfiguration

    fun isMamSetupApp(): Boolean

    fun isSetupApp(intent: Intent): Boolean

    fun isSecureHubPackageName(packageName: String): Boolean

    fun isCloudDPCPackageName(packageName: String): Boolean

    /**
     * Callers must handle a mode mismatch and a failure as well as success.
     */
    fun ensureSetupRequirements(): SetupRequirementResult

    fun launchAndroidEnrollment(activity: Activity, enrollmentTokens: EnrollmentTokens)
}
