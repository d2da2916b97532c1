/*
 * Decides, while the web page is going online, whether to fetch the MDM enrolment profile. It
 * caches the fetched profile as three preference flags and schedules EnrolmentProfileSyncWorker to
 * refresh them daily. setEnrollmentProfileForUser is the entry point. In personal profile mode
 * with no cached enforce flag, it fetches asynchronously and only then answers the JavaScript
 * callback. Otherwise it answers at once. clearCache undoes the cached flags and the scheduled
 * job, and it shares key names and the unique work name with the worker and the scheduler.
 */
package com.pelvaro.client.Receiver.mdm

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelvaro.client.Receiver.contracts.MainScreenView
import com.pelvaro.client.Receiver.interactor.ServiceFactory2
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.UserAgent
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode
import com.pelvaro.mdm.api.enums.EnrollmentMode
import com.pelvaro.mdm.api.models.EnrollmentProfile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object MDMHelper {
    @JvmStatic
    fun clearCache(){
        AppLogger.error("MDMHelper","Clearing MWE Cache..")
        AppPreferences2.getInstance().remove("isWorkProfileAllowed")
        AppPreferences2.getInstance().remove("enrolmentProfileStatus")
        AppPreferences2.getInstance().remove("isMdmGatewayEnabled")
        // Cancels by the unique work name given to enqueueUniquePeriodicWork, which happens to
        // equal the tag string.
        WorkManager.getInstance(CitrixApplication.getInstance()).cancelUniqueWork("EP_SYNC_TAG")
    }

    /**
     * An absent key reads as false, so after a fresh install or clearCache this returns false and
     * allows a fetch. A stored true stops further fetches. A stored false lets a fetch happen on
     * every call.
     */
    private fun isEnforceWorkspaceCached(presenter: MainScreenView): Boolean {
        val settingsManager = presenter.getInteractor().getSettingsManager()
        AppLogger.error("MDMHelper","EP Status from cache:" +
                settingsManager.getBoolean("enrolmentProfileStatus", false))
        AppLogger.error("MDMHelper","EP value from cache:" +
                settingsManager.getBoolean("enrolmentProfileStatus", false))
        return settingsManager.getBoolean("enrolmentProfileStatus", false)
    }

    private fun isPersonalProfileMode(interactor: ServiceFactory2): Boolean {
        return interactor.enterpriseProfileMode == AndroidEnterpriseProfileMode.PERSONAL
    }

    // Schedule a periodic sync operation that runs every next 24 hour.
    private fun schedulePeriodicSync(storeId: String) {
        // The periodic job waits until a network connection is available before running.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val data = Data.Builder().putString("storeId", storeId).build()
        // With a 24-hour period and a 24-hour initial delay, the first worker run comes no earlier
        // than a day after scheduling. It follows the fetch already done in
        // setEnrollmentProfileForUser.
        val periodicWorkRequest = PeriodicWorkRequest.Builder(
            EnrolmentProfileSyncWorker::class.java, 24, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setInitialDelay(24, TimeUnit.HOURS)
            .setInputData(data)
            .addTag("EP_SYNC_TAG")
            .build()


        // REPLACE cancels any existing job with this name and enqueues the new one. Each
        // successful fetch therefore restarts the 24-hour delay, and only one such job exists.
        WorkManager.getInstance(CitrixApplication.getAppContext()).enqueueUniquePeriodicWork(
            "EP_SYNC_TAG",
            ExistingPeriodicWorkPolicy.REPLACE,
            periodicWorkRequest
        )
    }

    @JvmStatic
    fun setEnrollmentProfileForUser(
        mJsService: JavaScriptService,
        callbackId: String,
        goOnlineResult: String,
        mPresenter: MainScreenView
    ) {
        // Example: PERSONAL mode with cached enrolmentProfileStatus false or absent takes the
        // fetch path. Any other mode, or a cached true, goes straight to the reply at the end.
        if (isPersonalProfileMode(mPresenter.getInteractor()) && !isEnforceWorkspaceCached(mPresenter)) {
            // With no controller, or when canGoForward is false, control falls through to the
            // immediate reply without fetching.
            if (mPresenter.getController() != null && mPresenter.canGoForward()) {
                // launch returns at once. The reply inside the coroutine runs only after the
                // suspending fetch finishes, whether it succeeds or fails.
                GlobalScope.launch(Dispatchers.Main) {
                    AppLogger.error("MDMHelper", "Fetching enrolment profile for usr...")
                    val sdk = mPresenter.getController().mdmSdk
                    val arf = sdk.getEnrollmentProfileForUser()
                    when (arf) {
                        is ApiResultFor.Success -> {
                            AppLogger.error("MDMHelper","getEnrollmentProfileForUsr() success with value:" +
                                    arf.value.androidEnrollmentType.enforceWorkspaceApp)
                            mPresenter.getInteractor().getSettingsManager().put(
                                "enrolmentProfileStatus",
                                arf.value.androidEnrollmentType.enforceWorkspaceApp
                            )
                            mPresenter.getInteractor().getSettingsManager().put(
                                "isWorkProfileAllowed",
                                arf.value.androidEnrollmentType
                                    .managementType.contains(EnrollmentMode.WORK_PROFILE)
                            )
                            mPresenter.getInteractor().getSettingsManager().put(
                                "isMdmGatewayEnabled",
                                arf.value.androidEnrollmentType.gatewayServer != null
                            )
                            // Append the user agent with EP status
                            UserAgent.appendFlag(arf.value.androidEnrollmentType.enforceWorkspaceApp)
                            //Schedule a periodic sync
                            val storeId = mPresenter.getCurrentStoreID()
                            // This storeId becomes the worker's input. The worker fails if no
                            // store record matches it.
                            schedulePeriodicSync(storeId)
                        }
                        is ApiResultFor.Failure -> {
                            // A failed fetch leaves the flags and the schedule unchanged, but the
                            // go-online result is still sent below.
                            AppLogger.error("MDMHelper", "getEnrollmentProfileForUsr() failed")
                        }
                    }
                    mJsService.sendGoOnlineResult(callbackId, goOnlineResult)
                }
                // Returning here stops the final line from sending a second reply, so the callback
                // is answered once per call.
                return
            }
        }
        mJsService.sendGoOnlineResult(callbackId, goOnlineResult)
    }
}
