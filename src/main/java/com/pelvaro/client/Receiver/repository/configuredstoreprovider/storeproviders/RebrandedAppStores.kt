/*
 * Supplies at most one store, and only when AndroidUtil reports a configured store URL; the store
 * gets REBRANDED as its provider and restricted is false.
 */
package com.pelvaro.client.Receiver.repository.configuredstoreprovider.storeproviders

import com.pelvaro.client.Receiver.interactor.SplashUtils
import com.pelvaro.client.Receiver.repository.stores.PolicyDummyStore
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLogger

import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.UUID

import org.koin.core.KoinComponent
import org.koin.core.inject

class RebrandedAppStores : ValueSupplier, KoinComponent {
    private val TAG = "MDMStoreProvider"

    private val splashUtils: SplashUtils by inject()

    private fun loadRebrandedStore(): PolicyDummyStore? {
        AppLogger.warn(TAG, "Checking for rebranded apps configuration")
        val isRebrandedApp = AndroidUtil.isStoreUrlConfigured()
        AppLogger.warn(TAG, "Is Rebranded app configuration found : $isRebrandedApp")

        var store: PolicyDummyStore? = null
        // A null answer from isStoreUrlConfigured throws here instead of being treated as false.
        if (isRebrandedApp!!) {
            // The value from splashUtils.getDefaultTitle serves as both the store's address string
            // and the text parsed into its URL.
            store = createStore(splashUtils.getDefaultTitle(), restricted = false)
        }
        return store
    }

    override fun get(): PolicyDummyStore? = loadRebrandedStore()

    private fun createStore(url: String?, restricted: Boolean): PolicyDummyStore? {
        // A value that does not parse as a URL is logged and yields null instead of a store. Each
        // successful call gets a new random uppercase id.
        return try {
            PolicyDummyStore.Builder(url, URL(url), UUID.randomUUID().toString().uppercase(Locale.ROOT))
                .setRestricted(restricted)
                .setProvider(PolicyDummyStore.StoreProvider.REBRANDED)
                .build()
        } catch (ex: MalformedURLException) {
            AppLogger.warn(TAG, "Invalid URL format for store URL: $url")
            null
        }
    }
}
