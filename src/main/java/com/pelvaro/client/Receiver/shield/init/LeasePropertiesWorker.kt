/*
 * Runs one pass of the periodic lease properties job. It reads the store id from its input data
 * and looks up both the store's "Properties" config URL and its store record. It then has
 * LeasePropertiesHandler save the properties for that store. The whole pass holds
 * WorkerSyncLock.lock, so it never overlaps other code in the process synchronised on that same
 * object.
 */
package com.pelvaro.client.Receiver.shield.init

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.shield.utils.LeaseUtils
import com.pelvaro.client.Receiver.util.AppLogger
import app.factory.ServiceFactory2
import app.factory.ServiceLocator
import java.io.IOException
import java.net.URISyntaxException
import workers.WorkerSyncLock

class LeasePropertiesWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val tag = "Shield:LeasePropertiesWorker"
    private val handler: LeasePropertiesHandler = ServiceFactory2.createLeasePropertiesHandler()
    private val utils: LeaseUtils = ServiceLocator.getShieldHelper()
    private val STORE_ID_KEY = "storeId"
    private fun getPropertiesUrl(storeId: String): String? {
        return ServiceFactory2
                .createStorageHelper()
                .getConfigValue(storeId, "Properties")
    }

    private fun getFrontStore(storeId: String): CitrixStoreFront? {
        val storeRecord = ServiceFactory2.createStoreRepository().getStoreRecord(storeId)
        val store = storeRecord?.store

        // Only a CitrixStoreFront counts; a missing record or any other store type gives null.
        return if (store is CitrixStoreFront) {
            store
        } else {
            null
        }
    }

    @Throws(IOException::class, URISyntaxException::class)
    override fun doWork(): Result {
        synchronized(WorkerSyncLock.lock) {
            // The !! throws NullPointerException when the request was enqueued without a storeId
            // value.
            val storeId = inputData.getString(STORE_ID_KEY)!!
            val propertiesUrl = getPropertiesUrl(storeId)
            val store = getFrontStore(storeId)

            if (propertiesUrl != null && store != null) {
                // A store without the shield feature is not an error: the run reports success
                // without fetching anything.
                if (!utils.isShieldEnabledForStore(store)) {
                    AppLogger.error(tag, "Shield Feature Flag or AdvancedWorkspaceResiliency is disabled! Exiting Properties Worker!")
                    return Result.success()
                }
                val res = handler.storeLeaseProperties(store, propertiesUrl, false)
                // Saved properties or shield off give success; a failed save, a null URL or a
                // missing store give failure. When both the URL and the store are missing, only
                // the URL is logged.
                return if (res) {
                    AppLogger.error(tag, "Do work: store lease properties success")
                    Result.success()
                } else {
                    AppLogger.info(tag, "Do work: failed to store lease properties")
                    AppLogger.debug(tag, "ServiceContinuity", "Do work: failed to store lease properties")
                    Result.failure()
                }
            } else if (propertiesUrl == null) {
                AppLogger.info(tag, "Do work: properties url is null")
            } else {
                AppLogger.info(tag, "Do work: storefront is null")
            }
            return Result.failure()
        }
    }
}
