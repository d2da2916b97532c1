/*
 * Fetches a store's token data in the background through Android's JobScheduler and saves it as
 * the primary token for the store's address. scheduleSync runs first: if the store has AML enabled
 * it queues a job carrying the store id in its extras. The system then calls onStartJob, which
 * reads the id back and passes it to saveTokenData, where fetchAndSaveToken runs on RxJava's io
 * scheduler. Success ends the job; an error ends it with a request to retry.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.authMan.AMUtils
import com.pelvaro.client.Receiver.util.AppLogger
import app.factory.ServiceFactory2
import app.factory.ServiceLocator
import io.reactivex.CompletableEmitter as Emitter
import io.reactivex.Completable as RxSingles
import io.reactivex.schedulers.Schedulers as IoSchedulers
import java.text.ParseException

class AMLSSOTokenService : JobService() {

    companion object {
        /**
         * Taken once, when the companion is first used; building the component name and reaching
         * the scheduler both need an application Context.
         */
        private val appContext: Context = CitrixApplication.getInstance()

        @Throws(ParseException::class)
        private fun fetchAndSaveToken(storeId: String, emitter: Emitter) {
            val storeModel = ServiceFactory2
                .createStoreRepository()
                .findStore(storeId)

            val authClient = ServiceLocator.getDataStore()
            AMParams.AMAuthFlags().setStoreId(storeId)

            val data = authClient.getTokenData(storeId)
            // Missing token data fails the Completable, which makes saveTokenData ask for a
            // reschedule.
            if(data == null)
                return emitter.onError(Exception("No data"))

            val storeAddress = storeModel?.store?.address
            AppLogger.error(
                "SSOService",
                "!@ storeAddress " + storeAddress
            )

            // If the store or its address is missing, the !! throws; Completable.create routes
            // that throw to onError, so it is handled like the no-data case.
            AmlTokenDataSource().addPrimaryTokenForStore(storeAddress!!, data)
            return emitter.onComplete()
        }

        fun scheduleSync(storeId: String) {
            val isStoreEnabledForAML = AMUtils.isAmlEnabledFor(storeId)
            if(isStoreEnabledForAML) {
                val persistableBundle = PersistableBundle()
                persistableBundle.putString("storeId", storeId)

                val serviceName = ComponentName(appContext, AMLSSOTokenService::class.java)

                // Every job uses id 1, so scheduling again replaces a pending job rather than
                // queuing a second one. The store id travels in the extras because the system
                // creates the JobService and passes input only through JobParameters.
                val jobInfoBuilder = JobInfo.Builder(1, serviceName).apply {
                    setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, 0)
                    setExtras(persistableBundle)
                    setOverrideDeadline(0)
                    setMinimumLatency(3000L)
                }

                val jobScheduler = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // schedule returns JobScheduler's success or failure code, and that code is what
                // gets logged.
                val id = jobScheduler.schedule(jobInfoBuilder.build())
                AppLogger.traceError2(
                    "SSOService", "SSO",
                    "!@ scheduled service ? $id"
                )
            } else AppLogger.traceError2(
                "SSOService", "SSO",
                "!@ AML not supported for store..."
            )
        }
    }

    private fun saveTokenData(params: JobParameters?, storeId: String) {
        // jobFinished must be reached on both paths below, or the system treats the job as still
        // running until it times out.
        RxSingles.create { e -> fetchAndSaveToken(storeId, e) }
            .subscribeOn(IoSchedulers.io())
            .subscribe(object : io.reactivex.observers.DisposableCompletableObserver() {
                override fun onComplete() {
                    AppLogger.traceError2(
                        "SSOService", "SSO",
                        "!@ data save complete..."
                    )
                    jobFinished(params, false)
                }

                override fun onError(e: Throwable) {
                    AppLogger.info(
                        "SSOService",
                        "!@ data save failed... $e"
                    )
                    // true asks JobScheduler to reschedule, using the backoff criteria set in
                    // scheduleSync.
                    jobFinished(params, true)
                }
            })
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        val storeId = params?.extras?.getString("storeId")
        // Returning true tells the system the work goes on in another thread and will end through
        // jobFinished. With no store id there is nothing to do, so false ends the job at once.
        if(storeId != null) {
            saveTokenData(params, storeId)
            return true
        }

        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning true asks the system to reschedule the job if it is stopped before finishing.
        return true
    }
}
