/*
 * Schedules and cancels one periodic WorkManager job that runs LeasePropertiesWorker, passing the
 * store id under "storeId" and requiring a network connection. The job has a fixed unique name and
 * uses REPLACE, so a new schedule for any store replaces the queued one, and
 * cancelPropertiesWorker stops it for every store. The period is built from periodIntervalMinutes
 * and timeUnit, which are chosen together by the same literal comparison.
 */
package com.pelvaro.client.Receiver.shield.init

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLogger
import java.util.concurrent.TimeUnit

class LeasePropertiesScheduler {
    companion object {
        @JvmStatic
        fun getInstance(): LeasePropertiesScheduler {
            return SingletonHolder.instance
        }

        private object SingletonHolder {
            val instance = LeasePropertiesScheduler()
        }

    }

    private val tag: String = "Shield:LeasePropertiesWorker"
    private val workName = "fetch-lease-properties-periodically-v1"
    private val workTag = "fetch_properties_periodic_tag"
    private val storeIdKey = "storeId"
    /**
     * The literals differ, so the comparison is false: the value is 12, and timeUnit below is
     * HOURS.
     */
    private val periodIntervalMinutes = if ("normal64".equals("internalNormal64", ignoreCase = true)) {
                                            15
                                        } else {
                                            12
                                        }
    private val flexMinutes: Long = 10

    private val minIntervalMinutes = 15
    /**
     * Despite its name this holds a count in timeUnit units: 12 with HOURS gives a 12-hour period.
     */
    private val periodMillis = periodIntervalMinutes.toLong()
    private val timeUnit = if ("normal64".equals("internalNormal64", ignoreCase = true)) {
        TimeUnit.MINUTES
    } else {
        TimeUnit.HOURS
    }


    fun cancelPropertiesWorker() {
        AppLogger.error(tag, "cancel lease properties worker $workName")
        WorkManager.getInstance(CitrixApplication.getAppContext()).cancelUniqueWork(workName)
    }

    fun schedulePropertiesWorker(storeId: String) {
        val propertiesConstraint = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val data = Data.Builder()
                .putString(storeIdKey, storeId)
                .build()

        // Each run lands in the final 10 minutes of a 12-hour period, and only while a network is
        // connected.
        val fetchPropertiesRequest = PeriodicWorkRequest.Builder(LeasePropertiesWorker::class.java, periodMillis, timeUnit, flexMinutes, TimeUnit.MINUTES)
                .setConstraints(propertiesConstraint)
                .setInputData(data)
                .addTag(workTag)
                .build()
        WorkManager
                .getInstance(CitrixApplication.getAppContext())
                .enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.REPLACE, fetchPropertiesRequest)
    }
}
