/*
 * Schedules and cancels the lease sync worker through WorkManager and wipes a store's local lease
 * state. Scheduling enqueues an immediate one-time run and a periodic run, both requiring network
 * and carrying the store id. The work names are fixed strings, so a later schedule or cancel for
 * any store replaces or stops the work queued for another store.
 */
package app.zalbelia.lease

import app.zalbelia.util.ZalbeLiaUtil
import app.factory.ServiceLocator
import app.lease.storage.DeviceStorage
import app.lease.storage.LeaseNodeStore
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.shield.zalbelia.ConnectionLeaseWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/*
 * Schedules and cancels Connection Lease synchronization work:
 * - one time job
 * - periodic job
 */
class ConnectionLeaseJobs {
    companion object ConnectionLeaseJobsFactory {
        
        private fun readIntervalConfig(storeId: String): Int =
            ServiceLocator.getLeasePropertiesUtils().getLeaseSyncServerSyncFrequency(storeId)

        /**
         * Turns the store's configured sync frequency into a Long period in minutes; a configured
         * 5 becomes 15 at the floor below, while 60 stays 60, and WorkManager will not run
         * periodic work more often than every 15 minutes anyway.
         */
        private fun computePeriodMinutes(storeId: String): Long {
            var minutes = readIntervalConfig(storeId).toLong()
            val buildFlavor = "normal64"
            val projectId = "internalNormal64"
            minutes = minutes.coerceAtLeast(15L) // enforce minimum 15 minutes

            // For internal flavor, change sync period to 15 minutes
            return if (buildFlavor.equals(projectId, ignoreCase = true)) 15L else minutes
        }

        /**
         * Lease files on the device are deleted for the whole app context, not just this store;
         * the store's nodes and its three preference flags go next, so isDomainSet falls back to
         * its default of true.
         */
        fun resetStoreLeases(storeId: String) {
            val context = CitrixApplication.getAppContext()

            DeviceStorage.deleteAllLeases(context)
            LeaseNodeStore.deleteStore(storeId)

            ZalbeLiaUtil.clearDomain(storeId)
            ZalbeLiaUtil.clearLastJobStatus(storeId)
            ZalbeLiaUtil.clearZalbeliaSuccess(storeId)
        }

        fun scheduleLeaseWork(
                storeId: String
        ) {
            // Both requests share this input data under the "STORE_ID" key and the same
            // connected-network constraint.
            val data = Data.Builder().putString("STORE_ID", storeId).build()

            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val workRequest = OneTimeWorkRequest.Builder(ConnectionLeaseWorker::class.java)
                    .setConstraints(constraints)
                    .addTag("CLTAGUNIQUE")
                    .setInputData(data)
                    .build()

            // REPLACE cancels any pending or running one-time work with this name before enqueuing
            // the new request.
            WorkManager.getInstance(CitrixApplication.getAppContext()).enqueueUniqueWork("CLTAGUNIQUE", ExistingWorkPolicy.REPLACE, workRequest)

            // The first periodic run waits 10 minutes after enqueue; failed runs retry with linear
            // backoff, waiting 10, 20, then 30 minutes for successive attempts.
            val periodicWorkRequest = PeriodicWorkRequest.Builder(
                    ConnectionLeaseWorker::class.java,
                    computePeriodMinutes(storeId),
                    TimeUnit.MINUTES
            ).addTag("CLTAGPERIODIC").
                    setInitialDelay(10, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build()

            /*
         * REPLACE cancels and deletes any enqueued work with the same name
         * and starts the new enqueued work.
         */
            WorkManager.getInstance(CitrixApplication.getAppContext())
                    .enqueueUniquePeriodicWork("CLTAGPERIODIC", ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest)
        }

        /**
         * Both unique works are cancelled whatever storeId is passed; only the success flag is per
         * store, set to false rather than removed.
         */
        fun cancelLeaseWork(storeId: String) {
            WorkManager.getInstance(CitrixApplication.getAppContext()).cancelUniqueWork("CLTAGUNIQUE")
            WorkManager.getInstance(CitrixApplication.getAppContext()).cancelUniqueWork("CLTAGPERIODIC")
            ZalbeLiaUtil.setZalbeliaSuccess(storeId, false)
        }
    }
}
