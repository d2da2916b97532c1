/*
 * Checks whether the app's current Android management setup matches the enrollment mode pushed
 * through managed app restrictions, and launches enrollment. Configuration is read fresh from
 * RestrictionsManager through ManagedAppConfigReader, while the current profile comes from the
 * active admins that DevicePolicyManager reports. ensureSetupRequirements reads the configured
 * mode, derives the current profile and checks the pair with isEnrollmentAllowed, turning any
 * thrown exception into a Failure result. launchAndroidEnrollment opens the token's enrollment
 * URL, first through Google Play services and otherwise through any handler.
 */
package com.pelvaro.mdm.api.impl

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.net.Uri

import contracts.MdmLogger

import com.pelvaro.mdm.api.MdmUtils
import com.pelvaro.mdm.api.SetupRequirementResult
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode
import com.pelvaro.mdm.api.enums.EnrollmentMode
import com.pelvaro.mdm.api.models.AndroidEnterpriseProfile
import com.pelvaro.mdm.api.models.EnrollmentTokens
import com.pelvaro.mdm.api.models.ManagedAppConfiguration

internal class DefaultMdmUtils(context: Context, private val logger: MdmLogger) : MdmUtils {

    /**
     * Keeps the application context so that an Activity passed in as context is not retained by
     * this object.
     */
    private val context = context.applicationContext

    /**
     * Each configured mode is allowed only in its matching profile mode, and a PERSONAL profile is
     * never allowed: WORK with WORK_PROFILE gives true, DEVICE_OWNER with WORK_PROFILE gives
     * false. The when has no else, so a new profile mode must be handled here before this
     * compiles.
     */
    fun isEnrollmentAllowed(
        profileMode: AndroidEnterpriseProfileMode,
        enrollmentMode: EnrollmentMode
    ) = when (profileMode) {

        AndroidEnterpriseProfileMode.PERSONAL -> false

        AndroidEnterpriseProfileMode.WORK -> enrollmentMode == EnrollmentMode.WORK_PROFILE
        AndroidEnterpriseProfileMode.DEVICE_OWNER -> enrollmentMode == EnrollmentMode.DEVICE_OWNER
        AndroidEnterpriseProfileMode.DEDICATED_DEVICE -> enrollmentMode == EnrollmentMode.DEDICATED_DEVICE
        AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN -> enrollmentMode == EnrollmentMode.LEGACY_DEVICE_ADMIN
    }

    override fun ensureSetupRequirements(): SetupRequirementResult = try {
        val enrollmentMode = getMdmManagedAppConfigurations().enrollmentMode

        // A missing or unrecognised mode in the restrictions means nothing is required, so setup
        // succeeds without looking at device admins.
        if (enrollmentMode == EnrollmentMode.UNDEFINED) {
            SetupRequirementResult.Success.also {
                logger.info(TAG, "No enrollment profile for user. setup requirement is met.")
            }
        } else {
            val currentExecutionProfile = getCurrentExecutionProfile()

            // Example: a configured WORK_PROFILE on a device whose only admin is a device owner
            // yields EnrollmentModeMismatch(expected = WORK_PROFILE, actual = DEVICE_OWNER); with
            // no admins, actual is PERSONAL.
            when {
                isEnrollmentAllowed(currentExecutionProfile.mode, enrollmentMode) -> SetupRequirementResult.Success.also {
                    logger.info(TAG, "Enrollment to $enrollmentMode allowed for user.")
                }

                else -> SetupRequirementResult.EnrollmentModeMismatch(
                    expected = enrollmentMode,
                    actual = currentExecutionProfile.mode
                ).also { logger.warn(TAG, "Enrollment to $currentExecutionProfile is not allowed for user. Allowed $enrollmentMode") }
            }
        }
    } catch (ex: Exception) {
        // Any exception, for instance from the system service cast or the restrictions read, is
        // logged and returned as Failure instead of propagating.
        logger.error(TAG, "Unexpected exception during setup requirement check", ex)
        SetupRequirementResult.Failure(ex)
    }


    override fun getCurrentExecutionProfile(): AndroidEnterpriseProfile {
        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        val activeAdmins = devicePolicyManager.activeAdmins
        // No active admins means the app runs unmanaged, which is reported as PERSONAL with an
        // empty package name.
        if (activeAdmins.isNullOrEmpty()) {
            return AndroidEnterpriseProfile(AndroidEnterpriseProfileMode.PERSONAL, "")
        }

        // Package of the last admin checked; reported as legacy device admin when no other mode matches
        var packageName = ""
        // Admins are checked in list order and the first one that maps to a mode wins; for each
        // admin, profile owner is tested before device owner, then the package match.
        return activeAdmins.firstNotNullOfOrNull {
            packageName = it.packageName
            when {
                devicePolicyManager.isProfileOwnerApp(packageName) -> AndroidEnterpriseProfile(
                    AndroidEnterpriseProfileMode.WORK,
                    packageName
                ).also { logger.verbose(TAG, "Work Profile") }

                devicePolicyManager.isDeviceOwnerApp(packageName) -> AndroidEnterpriseProfile(
                    AndroidEnterpriseProfileMode.DEVICE_OWNER,
                    packageName
                ).also { logger.verbose(TAG, "Device Owner") }

                isSecureHubPackageName(packageName) -> AndroidEnterpriseProfile(
                    AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN,
                    packageName
                ).also { logger.verbose(TAG, "Secure Hub is the Legacy Device Admin") }

                else -> null
            }

        } ?: AndroidEnterpriseProfile(
            AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN,
            packageName
        ).also { logger.verbose(TAG, "$packageName is the Legacy Device Admin") }
    }


    /**
     * Builds a new configuration from the restrictions current at call time; nothing is cached, so
     * isMamSetupApp and ensureSetupRequirements each re-read them.
     */
    override fun getMdmManagedAppConfigurations(): ManagedAppConfiguration {
        val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        return ManagedAppConfigReader(restrictionsManager.applicationRestrictions).toManagedAppConfiguration()
    }

    override fun isCloudDPCPackageName(packageName: String): Boolean = packageName == "com.google.android.apps.work.clouddpc"

    /**
     * True only when the restrictions carry a non-blank device id; an absent key reads as null and
     * gives false.
     */
    override fun isMamSetupApp(): Boolean = !getMdmManagedAppConfigurations().deviceId.isNullOrBlank()

    override fun isSecureHubPackageName(packageName: String): Boolean = packageName == "com.zenprise"

    /**
     * Checks whether the app was launched as the setup action.
     */
    override fun isSetupApp(intent: Intent): Boolean {
        val ACTION_PROVISION_MANAGED_DEVICE = "com.google.android.apps.work.clouddpc.EXTRA_LAUNCHED_AS_SETUP_ACTION"
        return intent.getBooleanExtra(ACTION_PROVISION_MANAGED_DEVICE, false)
    }

    override fun launchAndroidEnrollment(
        activity: Activity,
        enrollmentTokens: EnrollmentTokens
    ) {
        try {
            logger.info(TAG, "Creating work profile")
            // Targets Google Play services explicitly first; an ActivityNotFoundException from
            // this start moves to the fallback, while other exceptions propagate.
            val workProfileIntent = Intent(Intent.ACTION_VIEW, Uri.parse(enrollmentTokens.enrollmentUrl))
            workProfileIntent.setPackage("com.google.android.gms")
            workProfileIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            activity.startActivity(workProfileIntent)
        } catch (ex: ActivityNotFoundException) {
            // Google Play is not available, fall back to an implicit intent
            logger.debug(TAG, "No Google play for creating work profile. Invoking implicit intent for work profile creation")
            val workProfileIntent = Intent(Intent.ACTION_VIEW, Uri.parse(enrollmentTokens.enrollmentUrl))
            workProfileIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            // Without a package the system resolves any handler for the URL; if none exists, this
            // ActivityNotFoundException reaches the caller.
            activity.startActivity(workProfileIntent)
        }
    }

    companion object {
        private val TAG = MdmUtils::class.simpleName ?: "MdmUtils"
    }
}
