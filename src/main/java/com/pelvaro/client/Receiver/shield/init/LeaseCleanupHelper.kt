/*
 * Tears down lease work for a store. It stops the two periodic lease workers obtained from the
 * service locator and cancels the store's jobs in ConnectionLeaseJobs. It wipes that store's lease
 * files and keys only when resource leasing is enabled for it. All cancelling happens before any
 * lease data is reset.
 */
package com.pelvaro.client.Receiver.shield.init

import app.zalbelia.lease.ConnectionLeaseJobs
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLogger
import app.factory.ServiceLocator
import java.io.File
import org.apache.commons.io.FilenameUtils

class LeaseCleanupHelper {
    companion object {
        fun cleanUp(storeGuid: String) {
            // stop all lease periodic work
            ServiceLocator.getLeaseRefresher().cancelPropertiesWorker()
            ServiceLocator.getLeaseInitializer().cancelCallHomeRequest()
            AppLogger.error("Shield:LeaseCleanupHelper", "Stop CL Sync workers.")

            val jobManager = ConnectionLeaseJobs
            jobManager.cancelLeaseWork(storeGuid)

            // if resource leasing is enabled for this store, delete the lease files and keys
            if (ServiceLocator.getLeasePropertiesUtils().isResourceLeasingEnabled(storeGuid)) {
                AppLogger.error("Shield:LeaseCleanupHelper", "delete the lease files and keys on logoff.")
                jobManager.resetStoreLeases(storeGuid)
            }

            // check whether the lease folder still exists
            if ("normal64".equals("internalNormal64", ignoreCase = true)) {
                val leaseFolder = "ConnectionLeases"
                val context = CitrixApplication.getAppContext()
                var leaseFileStore = File(context.filesDir.toString(), FilenameUtils.getName(leaseFolder))
                val isExists = leaseFileStore.exists()
                AppLogger.verbose("Shield:LeaseCleanupHelper", "Connection Leases folder exist is $isExists")
            }
        }
    }
}
