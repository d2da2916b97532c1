package com.pelvaro.client.baidu

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit
import androidx.fragment.app.FragmentManager
import com.pelvaro.Receiver_Classic.BuildConfig
import com.pelvaro.Receiver_Classic.R

/**
 * This is a helper object for providing specialized functionality for the baiduRelease.
 */
object BaiduHelper {

    /**
     * Indicates whether Baidu Privacy Policy has been accepted or not.
     */
    @JvmStatic
    fun isPrivacyPolicyAccepted(context: Context): Boolean {
        val preferences = getDefaultPreferences(context)
        // Defaults to false, so a fresh install or cleared data counts as not yet accepted.
        return preferences.getBoolean("showPrivacyPolicy", false)
    }

    /**
     * Records the user's acceptance of the Privacy Policy. Invoked when the user accepts the
     * Privacy Policy via [showComplianceDialog].
     */
    private fun acceptPrivacyPolicy(context: Context) {
        // Must write the same default preferences file and key that isPrivacyPolicyAccepted reads.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit {
            putBoolean("showPrivacyPolicy", true)
        }
    }

    /**
     * Shows a full screen modal dialog that informs the user of a string of application PrivacyPolicy
     * provisions. This method also marks the acceptance of the privacy policy.
     *
     * @param activity Activity that this will run on top of.
     * @param onAcceptButtonClick Callback that gets invoked when the user has clicked on the Accept
     * button on the dialog.
     */
    @JvmStatic
    fun showComplianceDialog(
        activity: Activity,
        fragmentManager: FragmentManager,
        onAcceptButtonClick: () -> Unit
    ) {
        val transaction = fragmentManager.beginTransaction()
        // Removes any earlier copy under the same tag so only one compliance dialog is ever
        // stacked.
        val prev = fragmentManager.findFragmentByTag("LegalComplianceDialogFragment")

        if (prev != null) {
            transaction.remove(prev)
        }
        // Adding to the back stack lets back navigation undo this transaction.
        transaction.addToBackStack(null)

        val heading = activity.getString(R.string.legal_compliance_heading)
        val privacyPolicyUrl = activity.getString(R.string.privacy_policy_url)
        val legalComplianceDialog = LegalComplianceDialogFragment.create(
            R.layout.alert_dialog_layout, heading, privacyPolicyUrl
        )
        legalComplianceDialog.apply {
            dismissCallback = {
                // The acceptance is saved before the caller's callback runs, so the callback
                // already sees the policy as accepted.
                this@BaiduHelper.acceptPrivacyPolicy(activity)
                onAcceptButtonClick()
            }
        }
        legalComplianceDialog.show(transaction, "LegalComplianceDialogFragment")
    }

    /**
     * Returns 'true' if the application has not been updated since it was first installed.
     */
    fun isInstalledUnmodified(context: Context): Boolean {
        // Install and update times are equal only until the first update, so after any update this
        // is false and the dialog is not shown.
        return getFirstInstallTime(context) == getLastUpdateTime(context)
    }

    /**
     * Returns whether the build flavor is the Baidu flavor.
     */
    @JvmStatic
    fun isBaiduBuild(): Boolean {
        val brand = getBrandName()
        return getFlavor().equals(brand, ignoreCase = true)
    }

    /**
     * Returns whether the build flavor is internalNormal64.
     */
    @JvmStatic
    fun isInternalNormal64Build(): Boolean {
        val internalBuildName = getInternalFlavorName()
        return getFlavor().equals(internalBuildName, ignoreCase = true)
    }

    /**
     * Indicates whether a given context requires display of Baidu specific
     * legal compliance alert dialog.
     */
    @JvmStatic
    fun shouldShowComplianceDialog(context: Context): Boolean {
        // All three must hold: an unmodified install, the Baidu flavor, and no stored acceptance.
        return isInstalledUnmodified(context)
                && isBaiduBuild()
                && !isPrivacyPolicyAccepted(context)
    }


    /**
     * Returns the time at which the application was first installed.
     */
    @JvmStatic
    fun getFirstInstallTime(context: Context): Long {
        // Throws PackageManager.NameNotFoundException if the package lookup fails; with the app's
        // own package name it is expected to succeed.
        return context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    }

    /**
     * Returns the time at which the application was last updated.
     */
    @JvmStatic
    fun getLastUpdateTime(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    }

    /**
     * Returns the particular build flavor of the application.
     *
     * @return String representing the name of the build flavor.
     */
    @JvmStatic
    fun getFlavor(): String {
        // Reads FLAVOR by reflection and throws NoSuchFieldException if the BuildConfig has no
        // FLAVOR field.
        val build = BuildConfig::class.java
        return build.getField("FLAVOR").get(null) as String
    }

    /**
     * Returns the brand name of the build.
     *
     * @return String representing the name of the brand of the build.
     */
    @JvmStatic
    fun getBrandName(): String {
        return "baidu"
    }


    /**
     * Returns the internal flavour name of the build.
     *
     * @return String representing the name of the internal flavour build.
     */
    @JvmStatic
    fun getInternalFlavorName(): String {
        return "internalNormal64"
    }


    /**
     * Returns a handle to sharedPreferences arbitrated by [PreferenceManager]
     */
    @JvmStatic
    fun getDefaultPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
}
