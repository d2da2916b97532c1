package app.talmeren

import com.pelvaro.client.Receiver.repository.stores.Store

/**
 * Store configuration provided by MDM.
 */
data class MDMStoreConfig(
    val storeUrl: String?,
    val storeType: Store.StoreType = Store.StoreType.CITRIX_STOREFRONT,
    val displayName: String,
    val username: String? = null
)
