/*
 * Turns the device's managed app restrictions, read through Android's RestrictionsManager, into a
 * ThirdPartyManagedConfigs describing either one store or a list of stores. Each getManagedConfigs
 * call reads the current restrictions Bundle and checks a feature flag that decides whether
 * usernames are read. While parsing, it fills two in-memory maps of display name and store type
 * keyed by normalized host and sends analytics events for each store. getDisplayName and
 * getStoreType answer only from those maps, so they return null until a parse has seen the store.
 * Here the maps are only added to or overwritten, never cleared.
 */
package app.talmeren

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import app.analytics.AnalyticsTracker
import resources.ResourceIds
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.util.StoreUtil
import flags.FeatureFlags

object ManagedConfigManager {

    private val displayNames = HashMap<String, String>()
    private val storeTypes = HashMap<String, Store.StoreType>()
    /**
     * Fetched once when the object is first initialized; if it is null, getManagedConfigs passes a
     * null Bundle and returns null.
     */
    private var restrictionsManager: RestrictionsManager? = null

    var screenshotRestricted = false
    var lastUrl: String? = null

    init {
        restrictionsManager =  getRestrictionsManager()
    }

    @JvmStatic
    fun getDisplayName(userInputOrAddress: String): String? {
        // The input is normalized the same way cacheStore normalizes its keys, so typed addresses
        // and configured URLs map to one entry.
        val normalizeStoreUrl = StoreUtil.normalizeHost(userInputOrAddress)
        return displayNames[normalizeStoreUrl]
    }

    @JvmStatic
    fun getStoreType(userInputOrAddress: String): Store.StoreType? {
        val normalizeStoreUrl = StoreUtil.normalizeHost(userInputOrAddress)
        return storeTypes[normalizeStoreUrl]
    }

    @JvmStatic
    fun getManagedConfigs(): ThirdPartyManagedConfigs? {
        val isUsGacsEnabled = FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.US_GACS_DISCOVERY)
        val restrictionsBundle = restrictionsManager?.applicationRestrictions
        return parseManagedConfig(restrictionsBundle, isUsGacsEnabled)
    }

    @JvmStatic
    fun getRestrictionsManager(): RestrictionsManager? {
        // The nullable cast turns a missing service into null instead of throwing.
        return CitrixApplication.getInstance().getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager?
    }

    private fun logStoreConfiguration(
        storeUrl: String,
        storeType: Store.StoreType,
        isRestrictUserStoreModification: Boolean,
        isMdmStoreConfig: Boolean,
        username: String?
    ) {
        // Analytics receive only whether a username was found; the username itself is not sent.
        val isUserNameRetrieved = username != null
        AnalyticsTracker.getInstance().trackStoreConfigurationEvent(
            "MDM_Store_Configuration_Action",
            storeUrl, storeType.name, isRestrictUserStoreModification, isMdmStoreConfig
        )
        AnalyticsTracker.getInstance().trackUsernameEvent("MDM_Username_Retrieved", storeUrl, isUserNameRetrieved)
    }

    private fun parseManagedConfig(
        restrictionsBundle: Bundle?, isUsGacsEnabled: Boolean,
    ): ThirdPartyManagedConfigs? {
        restrictionsBundle ?: return null

        val restrictUserStoreModification =
            restrictionsBundle.getBoolean("restrict_user_store_modification")
        // A single configured store URL takes precedence over the list of stores
        if (restrictionsBundle.containsKey("url") && !TextUtils.isEmpty(
                restrictionsBundle.getString("url")
            )
        ) {
            val storeUrl = restrictionsBundle.getString("url") ?: ""
            val displayName =
                restrictionsBundle.getString("displayName") ?: ""
            val storeType =
                restrictionsBundle.getInt("storeType").toStoreType()
            // Usernames are read only when the US GACS discovery flag is on; otherwise null is
            // returned and logged as not retrieved.
            val username: String? =
                if (isUsGacsEnabled) restrictionsBundle.getString("username") else null
            cacheStore(displayName, storeUrl, storeType)
            logStoreConfiguration(storeUrl, storeType, restrictUserStoreModification, false, username)
            return ThirdPartyManagedConfigs(
                storeUrl = storeUrl,
                storeType = storeType,
                displayName = restrictionsBundle.getString("displayName")
                    ?: "",
                shouldRestrictUserStoreModification = restrictUserStoreModification,
                username = username
            )
        } else if (restrictionsBundle.containsKey("stores")) {
            // An empty array still yields a config with an empty list, while a null array, such as
            // a key holding another type, falls through to return null.
            val parcelableArray = restrictionsBundle.getParcelableArray("stores")

            if (parcelableArray != null) {
                return ThirdPartyManagedConfigs(
                    shouldRestrictUserStoreModification = restrictUserStoreModification,
                    mdmStoreConfigList = parseStoreList(
                        parcelableArray, restrictUserStoreModification, isUsGacsEnabled
                    )
                )
            }
        }

        return null
    }

    private fun parseStoreList(
        parcelableArray: Array<Parcelable>,
        restrictUserStoreModification: Boolean,
        isUsGacsEnabled: Boolean
    ): MutableList<MDMStoreConfig> {
        val mdmStoreConfigList = arrayListOf<MDMStoreConfig>()
        if (parcelableArray.isNotEmpty()) {
            addStoresFromBundles(
                parcelableArray,
                mdmStoreConfigList,
                restrictUserStoreModification,
                isUsGacsEnabled
            )
        }
        return mdmStoreConfigList
    }

    private fun Int.toStoreType(): Store.StoreType = (if (this == Store.StoreType.CITRIX_WI_STORE.ordinal) {
        Store.StoreType.CITRIX_WI_STORE
    } else {
        Store.StoreType.CITRIX_STOREFRONT
    })

    private fun addStoresFromBundles(
        parcelableArray: Array<Parcelable>,
        mdmStoreConfigList: ArrayList<MDMStoreConfig>,
        restrictUserStoreModification: Boolean,
        isUsGacsEnabled: Boolean
    ) =
        parcelableArray.forEach {
            // Each element must be a Bundle; any other Parcelable makes this cast throw and aborts
            // the whole parse.
            val bundle = it as Bundle
            if (bundle.containsKey("url")) {
                val storeUrl = bundle.getString("url") ?: ""
                // Entries with no url or an empty one are skipped without logging, so the list can
                // be shorter than the array; for example, three bundles where one url is empty
                // give two configs.
                if (!TextUtils.isEmpty(storeUrl)) {
                    val displayName = bundle.getString("displayName") ?: ""
                    val storeType =
                        bundle.getInt("storeType").toStoreType()
                    val username: String? =
                        if (isUsGacsEnabled) bundle.getString("username") else null
                    // When two entries normalize to the same host, the later one overwrites the
                    // cached name and type.
                    cacheStore(displayName, storeUrl, storeType)
                    mdmStoreConfigList.add(
                        MDMStoreConfig(
                            storeUrl = storeUrl,
                            storeType = storeType,
                            displayName = displayName,
                            username = username
                        )
                    )
                    logStoreConfiguration(
                        storeUrl,
                        storeType,
                        restrictUserStoreModification,
                        true,
                        username
                    )
                }
            }
        }

    // Only stores with a display name are cached, keyed by the normalized store URL
    private fun cacheStore(
        displayName: String,
        storeUrl: String,
        storeType: Store.StoreType
    ) {
        if (!TextUtils.isEmpty(displayName)) {
            val normalizeStoreUrl = StoreUtil.normalizeHost(storeUrl)
            displayNames[normalizeStoreUrl] = displayName
            storeTypes[normalizeStoreUrl] = storeType
        }
    }
}
