/*
 * A WorkManager worker that mirrors a store's lease folder tree from the lease sync service into
 * the app's files folder. It lists folders breadth-first from the store's lease id and downloads
 * each file to the same relative path. Only after a complete pass does it delete local files that
 * were not synced. The shared errorCodes list is cleared at the start of each run and, together
 * with completeness, decides whether the run succeeds or retries.
 */
package com.pelvaro.client.Receiver.shield.zalbelia

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.factory.ServiceFactory2
import app.factory.ServiceLocator
import app.zalbelia.MetaDataClient
import app.zalbelia.util.FileMetadataKeys
import app.zalbelia.util.ZalbeLiaUtil
import com.pelvaro.client.Receiver.util.AppLogger
import java.io.File
import java.util.Collections
import workers.WorkerSyncLock

/**
 * Synchronizes a store's connection leases (ConnectionLeaseJobs enqueues it with "STORE_ID"): walks
 * the store's lease folder on the lease sync service from its root, downloads every file into the
 * same path under the app's files folder and deletes the local files the service no longer lists.
 */
class ConnectionLeaseWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val tag = "Shield:ConnectionLeaseWorker"

    override fun doWork(): Result {
        // Held for the whole run, so runs that share WorkerSyncLock.lock do not overlap.
        synchronized(WorkerSyncLock.lock) {
            // Without a store id, retrying cannot help, so the result is failure rather than
            // retry.
            val storeId = inputData.getString("STORE_ID") ?: return Result.failure()
            // The list lives in the companion and outlives each run, so entries from an earlier
            // sync are dropped here; any code added during this run makes it retry at the end.
            errorCodes.clear()
            val storeFront = try {
                ZalbeLiaUtil.getStoreFront(storeId)
            } catch (e: RuntimeException) {
                AppLogger.info(tag, "ZalbeLia: no storefront for $storeId")
                return Result.failure()
            }
            if (!ServiceLocator.getShieldHelper().isShieldEnabledForStore(storeFront)
                    || !ServiceLocator.getLeasePropertiesUtils().isResourceLeasingEnabled(storeId)) {
                AppLogger.verbose(tag, "ZalbeLia: resource leasing is disabled, nothing to sync")
                // Leasing that is switched off counts as success, so WorkManager does not schedule
                // a retry.
                return Result.success()
            }
            val config = ServiceFactory2.createStorageHelper()
            val childrenUrl = config.getConfigValue(storeId, "GetChildrenMetadata")
            val fileUrl = config.getConfigValue(storeId, "GetFile")
            if (childrenUrl == null || fileUrl == null) {
                AppLogger.info(tag, "ZalbeLia: lease sync endpoints are not known yet")
                return Result.failure()
            }
            val deviceId = ServiceLocator.getShieldHelper().getOrCreateDeviceId()
            val client = MetaDataClient.getClient()
            val root = ZalbeLiaUtil.buildLeaseId(storeFront)
            val synced = HashSet<File>()
            // A FIFO queue of folder paths that grows as subfolders are found, starting with the
            // store's lease root.
            val folders = ArrayDeque<String>().apply { add(root) }
            var complete = true
            while (folders.isNotEmpty()) {
                val folder = folders.removeFirst()
                val nodes = client.getMetaDataList(storeFront, childrenUrl, folder, deviceId)
                // A folder that cannot be listed is skipped along with everything under it and
                // marks the pass incomplete.
                if (nodes == null) {
                    complete = false
                    continue
                }
                for (node in nodes) {
                    // The path stays relative to the lease root, and the same text names the
                    // remote file and the local file under filesDir.
                    val path = "$folder/${node.name}"
                    if (node.type == FileMetadataKeys.folderType) {
                        folders.add(path)
                        continue
                    }
                    val target = File(applicationContext.filesDir, path)
                    val stream = client.downloadFile(storeFront, fileUrl, path, deviceId)
                    if (stream == null) {
                        complete = false
                        continue
                    }
                    target.parentFile?.mkdirs()
                    // use closes both the download stream and the file stream, even if the copy
                    // throws.
                    stream.use { input -> target.outputStream().use { input.copyTo(it) } }
                    synced.add(target)
                }
            }
            if (complete) {
                // Deletion runs only after a complete pass, so a file is never removed just
                // because its listing or download failed. Only files are deleted, bottom-up;
                // folders stay. For example, three listed files with one null download leave
                // complete false, delete nothing and return retry.
                File(applicationContext.filesDir, root).walkBottomUp().filter { it.isFile && it !in synced }.forEach { it.delete() }
            }
            val success = complete && errorCodes.isEmpty()
            ZalbeLiaUtil.setLastJobStatus(storeId, success)
            if (success) ZalbeLiaUtil.setZalbeliaSuccess(storeId, true)
            AppLogger.info(tag, "ZalbeLia: synced ${synced.size} lease files for $storeId, errors $errorCodes")
            return if (success) Result.success() else Result.retry()
        }
    }

    companion object {
        private val errorCodes: MutableList<Int> = Collections.synchronizedList(ArrayList())

        /** The status codes of the lease metadata requests that failed in the current sync. */
        @JvmStatic
        fun getErrorCodes(): MutableList<Int> = errorCodes
    }
}
