/*
 * Process-wide ConfigStorage that passes store configuration reads and writes straight to the
 * ReceiverSqliteHelper singleton; getStore hands out the one instance, created the first time
 * InstanceHolder is touched.
 */
package com.pelvaro.client.Receiver.repository.storage

import org.koin.core.KoinComponent

class ServiceEndpointRepository : ConfigStorage, KoinComponent {

    private val helper: ReceiverSqliteHelper

    init {
        helper = ReceiverSqliteHelper.getInstance()
    }

    companion object {
        fun getStore(): ConfigStorage {
            return InstanceHolder.getInstance3()
        }
    }

    /**
     * A Kotlin object is initialized lazily and thread-safely on first access, which makes the
     * instance a lazy singleton.
     */
    private object InstanceHolder {
        private val instance = ServiceEndpointRepository()

        fun getInstance3(): ServiceEndpointRepository {
            return instance
        }
    }

    override fun getConfigValue(
        storeId: String,
        serviceName: String
    ): String? {
        return helper.getEventHubValue(storeId, serviceName)
    }

    override fun putConfigValues(
        storeId: String,
        serviceEndpoints: java.util.HashMap<Any?, Any?>
    ): Boolean {
        return helper.putEventHubData(storeId, serviceEndpoints)
    }

}
