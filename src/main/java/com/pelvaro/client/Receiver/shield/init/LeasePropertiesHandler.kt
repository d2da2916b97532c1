/*
 * Fetches lease properties for a store front through LeasePropertiesService and writes them to
 * key-value storage under the storeId. A single lazily created instance is reached through
 * getInstance. The setPristine argument is passed straight to the fetch. A null fetch result is
 * logged and yields false; otherwise the storage call's Boolean is returned.
 */
package com.pelvaro.client.Receiver.shield.init

import app.factory.ServiceLocator
import com.pelvaro.client.Receiver.repository.storage.KeyValueStorage
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLogger
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.IOException
import java.net.URISyntaxException

class LeasePropertiesHandler : KoinComponent {
    private val tag = "Shield:LeasePropertiesHandler"
    private object InstanceHolder {
        private val instance = LeasePropertiesHandler()
        fun getInstance() = instance
    }

    companion object {
        @JvmStatic
        fun getInstance(): LeasePropertiesHandler {
            return InstanceHolder.getInstance()
        }
    }

    /**
     * Koin resolves the storage lazily, on the first call that stores properties.
     */
    private val storage: KeyValueStorage by inject()

    /**
     * Unlike storage, the service is resolved eagerly when the single instance is constructed.
     */
    private val propertiesService: LeasePropertiesService = ServiceLocator.getLeasePropertiesService()

    @Throws(IOException::class, URISyntaxException::class)
    fun storeLeaseProperties(store: StoreFrontStore, propertiesUrl: String, setPristine: Boolean): Boolean {
        val leaseProperties = propertiesService.fetchLeaseProperties(store, propertiesUrl, setPristine)
        if (leaseProperties != null) {
            AppLogger.verbose(tag, "Store lease properties to database")
            // The result is whatever verifyValue reports for the storeId key and the fetched
            // properties.
            return storage.verifyValue(store.storeId, leaseProperties)
        }

        AppLogger.traceError2(tag, "ServiceContinuity", "LeaseProperties is empty.")
        return false
    }
}
