/*
 * Reads single values from the app's managed-configuration bundle supplied by a
 * RestrictionsManager. Each accessor accepts a null manager or a null bundle and then returns a
 * default: false for flags, null for strings, and true for jailbreak allowance. Boolean lookups
 * use Bundle.getBoolean, which returns false for an absent key, so an unset restriction reads as
 * off. Usernames come either from top-level keys or from the matching entry of a "stores" array.
 */
package app.talmeren

import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Parcelable
import com.pelvaro.client.Receiver.util.AndroidUtil

/**
 * MDM Policy detection - reads application restrictions from RestrictionsManager.
 * Provides access to MDM policy flags, credentials, and configuration settings.
 */
object MdmPolicy
{
    /** Key of the store URL */
    private const val URL = "url"

    /** Key of the username */
    private const val USERNAME = "username"

    // A non-empty top-level "url" means a single-store setup, and the top-level username is
    // returned whatever url is passed. Otherwise the per-store array is searched for an entry
    // matching url.
    @JvmStatic
    fun getManagedUserName(manager: RestrictionsManager?, url: String): String?
    {
        manager?.applicationRestrictions?.let { restrictions ->
            val storeUrl = restrictions.getString(URL)
            return if (storeUrl.isNullOrEmpty()) { findUsernameForStore(restrictions.getParcelableArray("stores"), url) }
            else { restrictions.getString(USERNAME) }
        }
        return null
    }

    // Entries that are not Bundles are skipped by the safe cast, and URLs match ignoring case. The
    // first matching entry with a non-empty username wins. A match with an empty username does not
    // end the search, so a later entry with the same URL can still supply the name.
    private fun findUsernameForStore(stores: Array<Parcelable>?, taggedUrl: String): String?
    {
        if (stores == null || stores.isEmpty()) return null
        for (parcelable: Parcelable in stores)
        {
            val store = parcelable as? Bundle
            val storeUrl = store?.getString(URL)
            if (storeUrl?.equals(taggedUrl, ignoreCase = true) == true)
            {
                val username = store?.getString(USERNAME)
                if (!username.isNullOrEmpty()) {
                    return username
                }
            }
        }
        return null
    }

    @JvmStatic
    fun isAntiKeyLoggingForAuthEnabled(manager: RestrictionsManager?): Boolean
    {
        // An absent key reads as false because getBoolean defaults to false.
        manager?.applicationRestrictions?.let { restrictions -> return restrictions.getBoolean("enableAntiKeyLoggingForAuth") }
        return false
    }

    @JvmStatic
    fun isAntiKeyLoggingEnabled(manager: RestrictionsManager?): Boolean
    {
        manager?.applicationRestrictions?.let { restrictions -> return restrictions.getBoolean("enableAntiKeyLogging") }
        return false
    }

    @JvmStatic
    fun isAppManagementDisabled(manager: RestrictionsManager?): Boolean
    {
        manager?.applicationRestrictions?.let { restrictions -> return restrictions.getBoolean("disableClientAppManagement") }
        return false
    }

    @JvmStatic
    fun isAntiScreenCaptureForAuthEnabled(manager: RestrictionsManager?): Boolean
    {
        manager?.applicationRestrictions?.let {restrictions -> return restrictions.getBoolean("enableAntiScreenCaptureForAuth") }
        return false
    }

    @JvmStatic
    fun isCeipDisabled(manager: RestrictionsManager?): Boolean
    {
        manager?.applicationRestrictions?.let { restrictions -> return restrictions.getBoolean("ceipEnabled") }
        return false
    }

    @JvmStatic
    fun isUsRegion(manager: RestrictionsManager?): Boolean
    {
        manager?.applicationRestrictions?.let { restrictions -> return restrictions.getBoolean("enable_gacs_fedramp_us_discovery") }
        return false
    }

    @JvmStatic
    fun getClientName(manager: RestrictionsManager?): String?
    {
        // Returns null both when no restrictions exist and when the key is absent.
        manager?.applicationRestrictions?.let { restrictions -> return restrictions.getString("clientName") }
        return null
    }

    @JvmStatic
    fun isScreenshotBlocked(manager: RestrictionsManager?): Boolean
    {
        manager?.applicationRestrictions?.let { restrictions -> return restrictions.getBoolean("restrictScreenshot") }
        return false
    }

    @JvmStatic
    fun isFeatureFlagDisabled(manager: RestrictionsManager?): Boolean
    {
        manager?.applicationRestrictions?.let { restrictions -> return restrictions.getBoolean("disableFeatureFlag") }
        return false
    }

    /** True when MDM has set any restriction for the app. */
    @JvmStatic
    fun isManaged(manager: RestrictionsManager?): Boolean
    {
        // Comparing with false turns a null chain (no manager or no bundle) into false. A bundle
        // holding any key counts as managed, even a key that no accessor here reads.
        return manager?.applicationRestrictions?.isEmpty == false
    }

    @JvmStatic
    fun getAuthBrowserType(manager: RestrictionsManager?): String? { manager?.applicationRestrictions?.let { restrictions -> return restrictions.getString("authBrowserType") }
        return null
    }

    /**
     * Returns if jailbroken devices are allowed or not; true when the restriction is not set.
     */
    @JvmStatic
    fun isJailBrokenAllowed(manager: RestrictionsManager?, storeUrl: String?): Boolean
    {
        // This is null when the manager or bundle is null, so only a present bundle without the
        // key takes the early true return.
        val containsAllowJailBrokenDevices = manager?.applicationRestrictions?.containsKey("AllowJailBrokenDevices")
        if (containsAllowJailBrokenDevices == false) { return true }
        manager?.applicationRestrictions?.let { restrictions ->
            val allowJailBrokenDevices = restrictions.getBoolean("AllowJailBrokenDevices")
            // The value is reported, with "MDM" as its source, only when the key is present; a
            // null store URL is reported as an empty string.
            AndroidUtil.reportRootDetection(storeUrl ?: "", allowJailBrokenDevices.toString(), "MDM")
            return allowJailBrokenDevices
        }
        // Reached only when the manager or bundle is null, so true is the default.
        return true
    }
}
