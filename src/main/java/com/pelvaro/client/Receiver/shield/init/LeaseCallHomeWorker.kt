/*
 * Runs one call-home attempt as an AndroidX WorkManager job, for the store whose id arrives in the
 * input data under "storeId". The whole run holds WorkerSyncLock.lock, so it never overlaps other
 * code that takes the same lock. The worker looks up the call-home URL from stored configuration
 * and the store front from the store repository. It then checks the Shield feature flag and the
 * lease bypass setting before posting. A disabled feature ends the run as success. Only a missing
 * URL, a missing store front or a failed post returns failure.
 */
package com.pelvaro.client.Receiver.shield.init

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.factory.ServiceFactory2
import app.factory.ServiceLocator
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.util.AppLogger
import workers.WorkerSyncLock

class LeaseCallHomeWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val tag = "Shield:LeaseCallHomeWorker"
    /**
     * These collaborators are created each time WorkManager constructs a worker instance.
     */
    private val leaseCallHomeService = ServiceFactory2.createLeaseCallHomeService()
    private val featureFlagChecker = ServiceLocator.getShieldHelper()
    private val leasePropertiesUtils = ServiceLocator.getLeasePropertiesUtils()
    private val storeIdKey = "storeId"

    private fun buildCallHomeUrl(storeId: String): String? {
        // Reads the "CallHome" config value for this store; null means no call-home URL is
        // configured.
        return ServiceFactory2.createStorageHelper().getConfigValue(storeId, "CallHome")
    }
    private fun findStoreFront(storeId: String): CitrixStoreFront? {
        val userInput = ServiceFactory2.createStoreRepository().findUserInput(storeId)
        // Returns null when no user input exists for the storeId or when its store is not a
        // store-front entry.
        return if (userInput?.store is CitrixStoreFront) userInput.store as CitrixStoreFront else null
    }

    override fun doWork(): ListenableWorker.Result {
        // The lock is held through the network post as well, so other holders wait until the
        // request finishes.
        synchronized(WorkerSyncLock.lock) {
            // The storeId input is required, and a request enqueued without it throws here.
            val storeId = inputData.getString(storeIdKey)!!
            val callHomeUrl = buildCallHomeUrl(storeId)
            val storeFront = findStoreFront(storeId)
            if (callHomeUrl != null && storeFront != null) {
                // A disabled feature is not an error, so the run reports success and is not
                // treated as a failed job.
                if (!featureFlagChecker.isShieldEnabledForStore(storeFront)) {
                    AppLogger.verbose(tag, "Shield Feature Flag or AdvancedWorkspaceResiliency is disabled! Exiting from Callhome Worker!")
                    return ListenableWorker.Result.success()
                }
                if (!leasePropertiesUtils.isAlwaysBypassAuthForCachedResources(storeId)) {
                    AppLogger.verbose(tag, "Resource Leasing is disabled! Exiting CallHome Worker!")
                    return ListenableWorker.Result.success()
                }
                // This is always a first attempt, so isRetry is false and redirects are not
                // followed.
                if (leaseCallHomeService.postCallHome(storeFront, callHomeUrl, false)) {
                    AppLogger.verbose(tag, "Do work: post call home request success")
                    return ListenableWorker.Result.success()
                }

                AppLogger.info(tag, "Do work: failed to post call home request")
            } else if (callHomeUrl == null) {
                AppLogger.info(tag, "Do work: callHome url is null")
            } else {
                AppLogger.info(tag, "Do work: storefront is null")
            }

            // Every path that reaches here returns Result.failure, which WorkManager treats as
            // final rather than scheduling a retry.
            return ListenableWorker.Result.failure()
        }
    }
}
