/*
 * Answers key-value lookups for a store by delegating to the policy queries of
 * ReceiverSqliteHelper. One shared instance is created through the holder object the first time
 * instance is read.
 */
package com.pelvaro.client.Receiver.repository.storage

import org.koin.core.KoinComponent

class StoreLeaseRepository: KeyValueStorage, KoinComponent {

    private val dbWrapper: ReceiverSqliteHelper = ReceiverSqliteHelper.getInstance()

    override fun verifyValue(storeId: String, leaseProperties: String): Boolean {

        return dbWrapper.hasPolicy(storeId, leaseProperties)
    }

    override fun getValue(storeId: String): String? {

        return dbWrapper.getPolicyValue(storeId)
    }

    companion object{
        val instance: KeyValueStorage
            get() = Holder.instance

        /**
         * The holder object is initialized when it is first used, so the repository and its
         * database helper lookup are deferred until then.
         */
        private object Holder {
            val instance : StoreLeaseRepository = StoreLeaseRepository()
        }
    }
}
