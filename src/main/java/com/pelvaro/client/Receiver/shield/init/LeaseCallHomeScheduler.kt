/*
 * Schedules and cancels one periodic WorkManager job that runs LeaseCallHomeWorker for a store
 * while a network connection is available. Its interval comes from the store's lease server sync
 * frequency, raised to at least 15 minutes. The store id reaches the worker as input data under
 * "storeId". The unique work name carries no store id, so each schedule replaces the queued job
 * and each cancel stops it, whatever store it was for.
 */
package com.pelvaro.client.Receiver.shield.init

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.shield.utils.LeasePropertiesUtils
import com.pelvaro.client.Receiver.util.AppLogger
import app.factory.ServiceLocator
import java.util.concurrent.TimeUnit

class LeaseCallHomeScheduler {
    /**
     * The holder object is created on the first getInstance call, so all callers share one
     * scheduler.
     */
    companion object {
        @JvmStatic
        fun getInstance(): LeaseCallHomeScheduler {
            return SingletonHolder.instance
        }

        private object SingletonHolder {
            val instance = LeaseCallHomeScheduler()
        }

    }

    private val tag: String = "Shield:LeaseCallHomeWorkerService"

    private val workName = "post-call-home-request-periodically-v1"
    private val workTag = "post_call_home_request_tag"
    private val storeIdKey = "storeId"
    private val leaseUtils: LeasePropertiesUtils = ServiceLocator.getLeasePropertiesUtils()
    /**
     * Each run falls within the last 10 minutes of its interval.
     */
    private val flexMinutes: Long = 10
    private val minIntervalMinutes = 15

    private fun countLeases(storeId: String): Int = leaseUtils.getLeaseServerSyncFrequency(storeId)

    fun cancelCallHomeRequest() {
        AppLogger.error(tag, "cancel call home request worker $workName")
        WorkManager.getInstance(CitrixApplication.getAppContext()).cancelUniqueWork(workName)
    }

    fun getIntervalMinutes(storeId: String): Long {
        val leaseCount = countLeases(storeId)
        // Example: a sync frequency of 5 becomes 15, while 60 stays 60; this floor matches
        // WorkManager's 15-minute minimum for periodic work.
        val count = when (leaseCount < minIntervalMinutes) {
            true -> minIntervalMinutes
            false -> leaseCount
        }
        // The two literals differ, so this test is false and the raised count is returned.
        return if ("normal64".equals("internalNormal64", ignoreCase = true)) {
            minIntervalMinutes.toLong()
        } else {
            count.toLong()
        }
    }

    fun scheduleCallHomeRequest(storeId: String) {
        val callHomeConstraint = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val data = Data.Builder()
            .putString(storeIdKey, storeId)
            .build()
        val interval = getIntervalMinutes(storeId)
        AppLogger.error(tag, "scheduleCallHomeRequestWorker: Scheduling to run at $interval minutes")
        val callHomeRequest = PeriodicWorkRequest.Builder(LeaseCallHomeWorker::class.java, interval, TimeUnit.MINUTES, flexMinutes, TimeUnit.MINUTES)
            .setConstraints(callHomeConstraint)
            .setInputData(data)
            .addTag(workTag)
            .build()
        WorkManager
            .getInstance(CitrixApplication.getAppContext())
            .enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.REPLACE, callHomeRequest)
    }
}
