/*
 * Stores a boolean for each store in a private SharedPreferences file, keyed by store address; the
 * companion hands out one shared instance.
 */
package launchdarkly

import android.content.Context

/**
 * Each store's GDPR setting ("enableLaunchDarkly" of its configuration), kept in the app's
 * preferences by store address.
 */
class LeaseLaunchInfoHolder private constructor() {

    /**
     * commit writes synchronously and returns whether the write succeeded; storing again under the
     * same address overwrites the earlier value.
     */
    fun storeSetting(address: String, enabled: Boolean, context: Context): Boolean =
        preferences(context).edit().putBoolean(address, enabled).commit()

    fun clearStoreSetting(context: Context, address: String): Boolean =
        preferences(context).edit().remove(address).commit()

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFERENCES_NAME = "gdprStoreSettings"
        private val defaultInfo = LeaseLaunchInfoHolder()

        fun getDefaultLeaseLaunchInfo(): LeaseLaunchInfoHolder = defaultInfo
    }
}
