/*
 * Holds the managed-configuration values parsed from app restrictions, in either single-store form
 * or list form.
 */
package app.talmeren

import com.pelvaro.client.Receiver.repository.stores.Store

/**
 * ManagedConfigManager sets only the store fields, the restriction flag and username; every other
 * field keeps its false or null default there.
 */
data class ThirdPartyManagedConfigs(
    val storeUrl: String? = null,
    val storeType: Store.StoreType = Store.StoreType.CITRIX_STOREFRONT,
    val displayName: String? = null,
    val shouldRestrictUserStoreModification: Boolean = false,
    val mdmStoreConfigList: MutableList<MDMStoreConfig>? = null,
    val shouldRestrictScreenshot: Boolean = false,
    val disableFeatureFlag: Boolean = false,
    val enableAntiKeyLogging: Boolean = false,
    val enableAntiScreenCaptureForAuth: Boolean = false,
    val enableUsGacsDiscovery: Boolean = false,
    val enableAntiKeyLoggingForAuth: Boolean = false,
    val disableClientAppManagement: Boolean = false,
    val authBrowserType: String? = null,
    val clientName: String? = null,
    val ceipEnabled: Boolean = false,
    val username: String? = null
)
