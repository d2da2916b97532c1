/*
 * Builds the list of managed-configuration stores by reading ManagedConfigManager's configuration
 * each time get is called. A non-empty top-level store URL wins. Only when it is empty is the
 * per-store config list used, with each entry going through createMdmStore and, if that yields a
 * store, getting its display name. Missing configuration or a missing list returns null, while
 * entries with blank or malformed URLs are dropped, so the returned list can be empty.
 */
package com.pelvaro.client.Receiver.repository.configuredstoreprovider.storeproviders

import android.text.TextUtils

import app.talmeren.ManagedConfigManager

import com.pelvaro.client.Receiver.repository.stores.PolicyDummyStore
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.util.AppLogger

import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.UUID

class MdmStoreProvider : ValueSupplier {
    private val TAG = "MDMStoreProvider"
    private val httpsPrefix = "https://"
    private val httpPrefix = "http://"

    private fun getStoresFromConfig(): MutableList<PolicyDummyStore>? {
        var policyAppSubscriptionInfoList = mutableListOf<PolicyDummyStore>()
        val managedConfigs = ManagedConfigManager.getManagedConfigs()
        AppLogger.warn(TAG, "Config is present:${managedConfigs != null}" )

        var storeUrl = managedConfigs?.storeUrl ?: ""
        AppLogger.warn(TAG, "StoreUrl found:$storeUrl" )

        // With no configuration the URL defaults to empty, but this branch is skipped and the else
        // branch returns null.
        if (TextUtils.isEmpty(storeUrl) && managedConfigs != null) {
            val mdmStoreConfig = managedConfigs.mdmStoreConfigList
            if (mdmStoreConfig != null) {
                for (config in mdmStoreConfig) {
                    // Every list entry takes the top-level username as its title.
                    val store = createMdmStore(config.storeUrl, config.storeType, managedConfigs.username)
                    if (store != null) {
                        setStoreName(config.displayName, store)
                        policyAppSubscriptionInfoList.add(store)
                    }
                }
            }
            else
            {
                return null
            }
        }
        else {
             if (managedConfigs == null) {
                 return null
             }
             val store = createMdmStore(storeUrl, managedConfigs.storeType, managedConfigs.username)
             if (store != null) {
                 setStoreName(managedConfigs.displayName, store)
                 policyAppSubscriptionInfoList.add(store)
             }
        }

        return policyAppSubscriptionInfoList
    }

    /**
     * A null or empty name leaves the builder's default name in place.
     */
    private fun setStoreName(name: String?, store: PolicyDummyStore) {
        if (!name.isNullOrEmpty()) {
            store.setName(name)
        }
    }

    override fun get(): MutableList<PolicyDummyStore>? = getStoresFromConfig()

    fun createMdmStore(storeURL: String?, storeType: Store.StoreType, title: String?): PolicyDummyStore? {
        if (TextUtils.isEmpty(storeURL)) {
            return null
        }
        // Default to https when the address carries no scheme
        val storeWithProtocol = StringBuilder()
        if (!(storeURL!!.startsWith(httpsPrefix) || storeURL.startsWith(httpPrefix))) {
            storeWithProtocol.append(httpsPrefix)
        }
        storeWithProtocol.append(storeURL)
        val store: PolicyDummyStore
        try {
            // The builder receives the address as given, without the added scheme, along with the
            // parsed URL and a fresh uppercase random UUID, so every call creates a store with a
            // new id. The restricted flag is true only for the web-interface store type tested
            // here.
            store = PolicyDummyStore.Builder(storeURL, URL(storeWithProtocol.toString()), UUID.randomUUID().toString().uppercase(Locale.ROOT))
                .setRestricted(storeType == Store.StoreType.CITRIX_WI_STORE)
                .setProvider(PolicyDummyStore.StoreProvider.MDM)
                .setTitle(title)
                .build()

            AppLogger.warn(TAG, "Valid MDM url detected")
            AppLogger.warn(TAG, "Is web interface enabled" + store.isRestricted)
        } catch (ex: MalformedURLException) {
            AppLogger.info(TAG, "invalid MDM url detected:" + ex.localizedMessage)
            return null
        }
        return store
    }
}
