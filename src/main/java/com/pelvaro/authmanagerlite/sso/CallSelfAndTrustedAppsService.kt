/*
 * A JobService base that carries one string payload through JobScheduler and runs subclass hooks
 * on it. scheduleJob stores the string under "Data" in the job extras, and onStartJob reads it
 * back. If the payload is non-empty, onStart runs first, then isValid, process and dispatch run in
 * that order on the injected IO scheduler. Completion ends the job with no reschedule, while an
 * error ends it and asks for a retry with linear backoff. The companion's injected context and
 * logger serve both scheduling and the instance callbacks.
 */
package com.pelvaro.authmanagerlite.sso

import io.reactivex.Completable
import io.reactivex.Scheduler
import logging.Logger2

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.PersistableBundle

import com.pelvaro.authmanagerlite.AMLKoinComponent

import io.reactivex.observers.DisposableCompletableObserver

import java.io.IOException

import org.koin.core.inject
import org.koin.core.qualifier.named

abstract class CallSelfAndTrustedAppsService : JobService(), AMLKoinComponent {
    /**
     * Koin scheduler qualified "schedulerIO"; subscribing on it keeps isValid, process and
     * dispatch off the thread that called onStartJob.
     */
    private val worker by inject<Scheduler>(named("schedulerIO"))

    /**
     *  Perform action from the saved job data result
     *
     */
    private fun executeAction(jobParameters: JobParameters?, jsonBloB: String) {
        // Runs synchronously on the onStartJob thread, before any background work starts.
        onStart(jsonBloB)
        // Completable.create routes anything thrown by isValid, process or dispatch, such as
        // IOException or NameNotFoundException, to onError below.
        Completable.create {
            // Completes only when the data is valid
            if (isValid(jsonBloB)) {
                process(jsonBloB)
                dispatch(jsonBloB)
                it.onComplete()
            }
        }
            .subscribeOn(worker)
            .subscribeWith(
                object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        logger.debug("CallSelfAndTrustedAppsService", "!@ action complete...")
                        // False tells JobScheduler the work is done and must not be rescheduled.
                        jobFinished(jobParameters, false)
                    }

                    override fun onError(e: Throwable) {
                        logger.error("CallSelfAndTrustedAppsService", "!@ action failed... $e")
                        // True asks JobScheduler to run the job again using the backoff criteria
                        // set in scheduleJob.
                        jobFinished(jobParameters, true)
                    }
                },
            )
    }

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        val jsonBloB = jobParameters?.extras?.getString("Data")
        // Returning true keeps the job alive until jobFinished is called; returning false ends it
        // at once with nothing to do.
        if (!jsonBloB.isNullOrEmpty()) {
            executeAction(jobParameters, jsonBloB)
            return true
        } else {
            logger.error("CallSelfAndTrustedAppsService", "!@ data empty...")
        }
        return false
    }

    // Used to verify existing data is valid
    @Throws(IOException::class)
    abstract fun isValid(data: String): Boolean

    abstract fun onStart(data: String)

    // Does action needed on data
    abstract fun process(data: String)

    // Action post data
    @Throws(PackageManager.NameNotFoundException::class)
    abstract fun dispatch(data: String)

    /**
     * True asks the system to reschedule the job if it is stopped before jobFinished.
     */
    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        return true
    }

    companion object : AMLKoinComponent {
        val context by inject<Context>()
        val logger by inject<Logger2>()

        fun scheduleJob(
            data: String,
            jobID: Int,
            className: String,
        ): Int {
            val id = jobID
            val bundle = PersistableBundle()
            bundle.putString("Data", data)
            val serviceComponent = ComponentName(context, className)
            val builder: JobInfo.Builder = JobInfo.Builder(id, serviceComponent)
            // Override deadline 0 lets the job run as soon as possible; any network type is
            // accepted. Scheduling again with the same jobID replaces the pending job.
            builder
                .setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR)
                .setExtras(bundle)
                .setOverrideDeadline(0)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            val jobScheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // JobScheduler.RESULT_SUCCESS or RESULT_FAILURE, passed back to the caller unchanged.
            val result = jobScheduler.schedule(builder.build())
            logger.debug("CallSelfAndTrustedAppsService", "!@ scheduled data service ? $result")
            return result
        }
    }
}
