/*
 * Saves and loads a store's WebSaaSPolicyDocument and ties it to the store record. putSession
 * looks up the store and, only for a StoreFront store, copies the document's secureBrowseAddress
 * into the store's "SecureBrowseAddress" property. It saves the store through IStoreRepository and
 * then gives the document to ReceiverSqliteHelper. getSession needs that saved property to be
 * non-empty before it queries the database helper, so putSession must have run for the store
 * first. Unknown store ids or other store types are only logged, and produce null or no write.
 */
package com.pelvaro.client.Receiver.repository.storage

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import app.cache.WebSaaSPolicyDocument

/**
 * Collaborators are passed in directly here; the shared instance gets the default singletons
 * through the private constructor below.
 */
class WebSaaSPolicyRepository(testStoreRepository: IStoreRepository, testSQLLiteDBWrapper: ReceiverSqliteHelper, testLogger: Logger2)
    : ConnectionStorage {

    private val TAG = "WebSaaSPolicyRepository"
    private val storeRepository: IStoreRepository = testStoreRepository
    private val dbWrapper: ReceiverSqliteHelper = testSQLLiteDBWrapper
    private val logger: Logger2 = testLogger

    companion object {
        @JvmStatic
        val instance: ConnectionStorage
            get() = Holder.instance

        private object Holder {
            val instance : WebSaaSPolicyRepository = WebSaaSPolicyRepository()
        }
    }

    /**
     * Used by Holder to build the shared instance from the application-wide repository, database
     * helper and logger.
     */
    private constructor():this(StoreRepositoryImpl.getInstance(), ReceiverSqliteHelper.getInstance(), AppLogger.instance)


    override fun removeSession(storeId: String) {
        // The store id is only passed to countPinnedApps, and the "SecureBrowseAddress" property
        // on the store is left as it is.
        dbWrapper.countPinnedApps(storeId)
    }

    override fun getSession(storeId: String): WebSaaSPolicyDocument? {
        val storeWrapper: IStoreRepository.UserStoreInput? = storeRepository.getStoreWrapper(storeId)

        if (storeWrapper != null) {
            val store: Store = storeWrapper.preferredStore
            // Both the enum type and the runtime class must match, because getProperty and
            // putProperty are called on StoreFrontStore.
            if (store.storeType == Store.StoreType.CITRIX_STOREFRONT && store is StoreFrontStore) {
                val netscalerAddress = store.getProperty("SecureBrowseAddress")
                if(netscalerAddress!= null && netscalerAddress.isNotEmpty()) {
                    // The stored address is handed back together with the store id, so a stored
                    // document can only be read once putSession has saved an address.
                    return dbWrapper.getPinnedApp(storeId, netscalerAddress)
                }
                else {
                    logger.logWarning(TAG, "Netscaler address is empty in database")
                    return null
                }
            }
            else {
                logger.logWarning(TAG, "getWebSaaSPolicy failed, storeWrapper is not of type CITRIX_STOREFRONT")
            }
        }
        else {
            logger.logWarning(TAG,"getWebSaaSPolicy failed, storeWrapper is null")
        }
        return null
    }

    override fun putSession(storeId: String, webSaaSPolicyDocument: WebSaaSPolicyDocument) {
        val storeWrapper: IStoreRepository.UserStoreInput? = storeRepository.getStoreWrapper(storeId)
        if (storeWrapper != null) {
            val store: Store = storeWrapper.preferredStore
            if (store.storeType == Store.StoreType.CITRIX_STOREFRONT && store is StoreFrontStore) {
                // Init new Netscaler Address property in store
                store.putProperty(
                    "SecureBrowseAddress",
                    webSaaSPolicyDocument.secureBrowseAddress
                )

                // The store, with its new address property, is saved before the policies are
                // written. If insertPinnedApp throws, the address stays saved.
                storeRepository.updateStore(storeWrapper.userInput, store)
                dbWrapper.insertPinnedApp(storeId, webSaaSPolicyDocument)
            } else {
                logger.logWarning(TAG, "getWebSaaSPolicy failed, storeWrapper is not of type CITRIX_STOREFRONT")
            }
        } else {
            logger.logWarning(TAG, "addWebSaaSPolicy failed, storeWrapper is null")
        }
    }


}
