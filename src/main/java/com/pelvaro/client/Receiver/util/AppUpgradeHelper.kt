package com.pelvaro.client.Receiver.util

import app.analytics.AnalyticsTracker
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.autoconfig.utils.GACSUtil
import flags.FeatureFlags
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Process-wide singleton; the only way to obtain an instance is getInstance().
 */
class AppUpgradeHelper private constructor() {
    data class Version(val oldVersion: String, val newVersion: String)

    companion object {
        val TAG: String = "AppUpgradeHelper"
        @Volatile
        private var instance: AppUpgradeHelper ?= null
        @JvmStatic
        fun getInstance(): AppUpgradeHelper {
            // Double-checked locking: the volatile read avoids locking once set, and the second
            // check inside synchronized keeps two racing threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: AppUpgradeHelper().also { instance = it }
            }
        }
    }

    /**
     * Sentinel returned when no "appVersion" is stored, marking a first run; it also marks the
     * install case in Version.oldVersion.
     */
    val baseVersion: String = "0.0.0"

    /**
     * Compares two version strings.
     *
     * @param newVersion First version string to compare.
     * @param oldVersion Second version string to compare.
     * @return 1 if any component differs (missing parts count as 0), 0 if the versions are equal.
     *
     * Examples:
     * - compareVersions("2023.3.26", "2023.3.26.0") -> 0
     * - compareVersions("1.3", "2.0") -> 1
     * - compareVersions("2.4.6", "2.4.8") -> 1
     */
    fun compareVersions(newVersion: String, oldVersion: String): Int {
        val newComponents = newVersion.split(".")
        val oldComponents = oldVersion.split(".")
        val maxLength = maxOf(newComponents.size, oldComponents.size)

        // Compare each component
        for (i in 0 until maxLength) {
            // Non-numeric or missing parts count as 0, so "1.2" and "1.2.0" compare equal, as do
            // "1.x" and "1.0".
            val newPart = newComponents.getOrNull(i)?.toIntOrNull() ?: 0
            val oldPart = oldComponents.getOrNull(i)?.toIntOrNull() ?: 0

            // Only inequality is tested, so a downgrade such as "2.0" to "1.9" also returns 1; the
            // result is never -1.
            if (newPart != oldPart) {
                return 1 // any difference counts as a version change
            }
        }

        return 0 // Versions are considered equal if all components are the same
    }

    /**
     * Checks for an app upgrade.
     * @return [Version] if there's an upgrade or this is the first run, null otherwise.
     */
    fun checkForUpgrade(): Version? {
        val currentVersionName = AndroidUtil.getAppVersionName()
        val storedVersion = AppPreferences2.getInstance().getString("appVersion",baseVersion)

        return when {
         // First run: the current version is stored at once, so the install event is reported on
         // one launch only.
         storedVersion == baseVersion -> {
            AppPreferences2.getInstance().putString("appVersion", currentVersionName)
          Version(baseVersion, currentVersionName!!)
        }
            // On an upgrade the stored version is left unchanged here; postVersionUpgrade writes
            // it only after its tasks succeed, so a failed run repeats on the next launch.
            compareVersions(currentVersionName!!, storedVersion!!) > 0 -> {
                Version(storedVersion, currentVersionName)
            }
         else -> null
        }
    }

    /**
     * Checks if app version is upgraded using checkForUpgrade method and sends app install and app update success analytics.
     * Runs as a coroutine
     */
    @OptIn(DelicateCoroutinesApi::class)
    fun detectionVersionUpgradeInBackground() {
        // GlobalScope coroutines live for the application's lifetime.
        // This function is designed to be a fire-and-forget background task.
        GlobalScope.launch(Dispatchers.IO) {
            // Check for app upgrade
            val appUpgrade = checkForUpgrade()
            // Install and upgrade are exclusive: oldVersion equals baseVersion only on the
            // first-run path.
            if (appUpgrade != null && appUpgrade.oldVersion == baseVersion) {
                AppLogger.verbose(TAG, "Sending app install event.")
                AnalyticsTracker.getInstance().trackEvent(
                    "APP_INSTALL", "Param1",
                    appUpgrade.newVersion
                )
            }
            if (appUpgrade != null && appUpgrade.oldVersion != baseVersion) {
                // The success event is sent before the upgrade tasks run, so it is sent again on
                // each launch until they succeed and the new version is stored.
                reportUpgradeSuccess(appUpgrade)
                postVersionUpgrade(appUpgrade)
            }
        }
    }

    /**
     * Runs the upgrade tasks and stores the new version once all of them have succeeded.
     *
     * @param upgradeDetails Represents the upgrade details:
     *                      - `upgradeDetails.oldVersion`: The previous app version.
     *                      - `upgradeDetails.newVersion`: The new app version.
     */
    suspend fun postVersionUpgrade(upgradeDetails: Version) {
        try {
            // Both tasks start at once and run concurrently; an exception from either is rethrown
            // by await() and caught below, leaving "appVersion" unchanged.
            val upgradeTask1 = GlobalScope.async {
              val ff = FeatureFlags.getInstance()
              val appPreferences =
                  AppPreferences(CitrixApplication.getInstance())
              GACSUtil.INSTANCE.initGacsV2InCaseOfUpgrade(ff, appPreferences)
                return@async true
            }

            val upgradeTask2 = GlobalScope.async {
                // Placeholder task; it only logs its completion.
                AppLogger.verbose(TAG, "upgradeTask2 completed")
                return@async true
            }


            // The coroutine will suspend here and wait for both tasks to complete.
            val result1 = upgradeTask1.await()
            val result2 = upgradeTask2.await()
            // Both results are always true when no exception occurs; the check only gates the
            // version write on both tasks finishing.
            if (result1 && result2) {
                AppLogger.verbose(TAG, "All Upgrade Tasks are completed")
                AppPreferences2.getInstance().putString("appVersion", upgradeDetails.newVersion)
            }

        } catch (exception: Exception) {
            // Handle any exceptions that occurred during the tasks' execution.
            AppLogger.error(TAG, "Error occurred during upgrade tasks", exception)
        }
    }

    /**
     * Param1 holds the old version and Param2 the new one, e.g. "23.1.0" to "23.2.0".
     */
    fun reportUpgradeSuccess(version: Version) {
        val map = HashMap<String, String>()
        map["Param1"] = version.oldVersion
        map["Param2"] = version.newVersion
        AnalyticsTracker.getInstance().trackEvent("APP_UPDATE_SUCCESS", map)
    }
}
