/*
 * Runs as a background WorkManager job that refreshes the cached enrolment profile for one store.
 * doWork reads the storeId input, looks up that store's record, builds an MDM SDK against a URL
 * built from the store's description, and passes the SDK to makeApiCall. makeApiCall fetches the
 * profile, writes three preference flags on success, and its return value becomes the job's
 * result.
 */
package com.pelvaro.client.Receiver.mdm

import android.content.Context
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.factory.ServiceFactory2
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.MdmSdk
import com.pelvaro.mdm.api.MdmSdkFactory
import com.pelvaro.mdm.api.enums.EnrollmentMode
import com.pelvaro.mdm.api.models.EnrollmentProfile

class EnrolmentProfileSyncWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    private var context: Context = appContext

    companion object{
        /**
         * Lives in the companion object so it can be called without a worker instance. On Failure
         * it returns failure without touching the preferences, so flags from an earlier successful
         * sync stay as they were.
         */
        suspend fun makeApiCall(sdk: MdmSdk): ListenableWorker.Result {
            val arf = sdk.getEnrollmentProfileForUser()
            return when (arf) {
                is ApiResultFor.Success -> {
                    AppLogger.error("EnrolmentProfileSyncWorker","getEnrollmentProfileForUser() success")
                    val profile = arf.value as EnrollmentProfile
                    // These keys are read by MDMHelper and removed by clearCache, so the names
                    // must stay in step across both files.
                    AppPreferences2.getInstance().put("enrolmentProfileStatus", profile.androidEnrollmentType.enforceWorkspaceApp)
                    AppPreferences2.getInstance().put("isWorkProfileAllowed", profile.androidEnrollmentType.managementType.contains(EnrollmentMode.WORK_PROFILE))
                    // True whenever gatewayServer is set, whatever its value.
                    AppPreferences2.getInstance().put("isMdmGatewayEnabled", profile.androidEnrollmentType.gatewayServer != null)

                    ListenableWorker.Result.success()
                }
                is ApiResultFor.Failure -> {
                    AppLogger.error("EnrolmentProfileSyncWorker","getEnrollmentProfileForUser() failed")

                    ListenableWorker.Result.failure()
                }
            }
        }
    }

    override suspend fun doWork() : Result {
        val ssId = inputData.getString("storeId")
        val storeRepository: IStoreRepository = ServiceFactory2.createStoreRepository()
        // A missing storeId makes !! throw a NullPointerException instead of returning failure. A
        // storeId with no stored record returns failure below.
        val storeRecord: IStoreRepository.StoreRecord? = storeRepository.getStoreRecord(ssId!!)

        if(storeRecord == null){
            return Result.failure()
        }
        // The cast throws ClassCastException if the record holds any other store type.
        val sfStore = storeRecord.store as CitrixStoreFront

        val callbackAdapter = MdmCallbackAdapter(sfStore)
        // The description is the only source of the server address. When it is null or empty the
        // job fails without any network call.
        if (!TextUtils.isEmpty(sfStore.description)) {
            val factory = MdmSdkFactory()
            val serverUrl = AndroidUtil.buildUrl(sfStore.description)
            val sdk = factory.createMdmSdk(context, serverUrl, callbackAdapter , TalmeRen)
            // The job's outcome is exactly the fetch outcome: success only when the profile was
            // fetched and stored.
            return EnrolmentProfileSyncWorker.makeApiCall(sdk)
        }
        return  Result.failure()
    }
}
