/*
 * Runs the lease setup sequence for one store while holding WorkerSyncLock.lock. It passes through
 * a fixed chain of gates: feature flag, account-document refresh, the store's isCasRequested flag,
 * endpoint lookup and storage, lease properties, the resource-leasing check and a call-home post.
 * Each failing gate logs a trace and reports through useCaseCallback.onError with
 * LEASE_WORKFLOW_DISABLED, or with LEASE_WORKFLOW_FAILED plus an ErrorType naming the failed step.
 * Collaborators are resolved once in init, and endpoint URLs are read per store from
 * ConfigStorage. A full success schedules the properties, call-home and ConnectionLeaseJobs work
 * and marks the store with setIgnoreCache(true), so a later run with that flag set stores the
 * endpoints again and then only reschedules the lease job.
 */
package com.pelvaro.client.Receiver.usecases

import app.zalbelia.lease.ConnectionLeaseJobs
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.ConfigStorage
import com.pelvaro.client.Receiver.shield.init.AccountDocumentRefreshService
import com.pelvaro.client.Receiver.shield.init.LeaseCallHomeScheduler
import com.pelvaro.client.Receiver.shield.init.LeaseCallHomeService
import com.pelvaro.client.Receiver.shield.init.LeasePropertiesHandler
import com.pelvaro.client.Receiver.shield.init.LeasePropertiesScheduler
import com.pelvaro.client.Receiver.shield.init.LeaseServiceEndpointsHandler
import com.pelvaro.client.Receiver.shield.utils.LeasePropertiesUtils
import com.pelvaro.client.Receiver.shield.utils.LeaseUtils
import com.pelvaro.client.Receiver.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.factory.ComponentFactory
import app.factory.ServiceFactory2
import app.factory.ServiceLocator
import flags.FeatureFlags
import app.params2.ErrorOnlyResponse
import app.params2.StoreHolderRequest
import resources.ResourceIds
import workers.WorkerSyncLock

/**
 * Expects its request to be a StoreHolderRequest. The generic UseCaseRequest is narrowed by a cast
 * in executeUseCase, and a request of any other type ends up in the catch block as a failure.
 */
class LeaseWorkflowUseCase : UseCase<UseCase.UseCaseRequest, UseCase.UseCaseResult>() {

    private val logTag = "Shield:LeaseWorkflow"

    private val leaseServiceEndpointsHandler: LeaseServiceEndpointsHandler
    private val leasePropertiesHandler: LeasePropertiesHandler
    private val propertiesWorkerScheduler: LeasePropertiesScheduler
    private val settingsStorage: ConfigStorage
    private val callHomeService: LeaseCallHomeService
    private val leasePropertiesUtils: LeasePropertiesUtils
    private val callHomeWorkerScheduler: LeaseCallHomeScheduler
    private val continuityUtils: LeaseUtils
    private val accountDocumentRefreshService: AccountDocumentRefreshService

    /**
     * Resolves every collaborator once at construction. A factory or locator that throws therefore
     * fails while the use case is being built, not inside executeUseCase's catch block.
     */
    init {
        leaseServiceEndpointsHandler = ServiceFactory2.createLeaseServiceEndpointsHandler()
        leasePropertiesHandler = ServiceFactory2.createLeasePropertiesHandler()
        propertiesWorkerScheduler = ServiceLocator.getLeaseRefresher()
        settingsStorage = ServiceFactory2.createStorageHelper()
        callHomeService = ServiceFactory2.createLeaseCallHomeService()
        leasePropertiesUtils = ServiceLocator.getLeasePropertiesUtils()
        callHomeWorkerScheduler = ServiceLocator.getLeaseInitializer()
        accountDocumentRefreshService = ServiceLocator.getAccountDocumentRefreshService()
        continuityUtils = ServiceLocator.getShieldHelper()
    }

    /**
     * Each URL getter reads one key from the store's configuration. executeUseCase treats a null
     * result as a missing endpoint, so these key strings must match the ones held in ConfigStorage
     * for the store.
     */
    private fun getCallHomeUrl(storeId: String): String? {
        return settingsStorage.getConfigValue(storeId, "CallHome")
    }

    private fun getLeaseServiceUrl(storeId: String): String? {
        return settingsStorage.getConfigValue(storeId, "leaseService")
    }

    private fun getLeaseSyncServiceUrl(storeId: String): String? {
        return settingsStorage.getConfigValue(storeId, "leaseSyncService")
    }

    private fun getLeasePropertiesUrl(storeId: String): String? {
        return settingsStorage.getConfigValue(storeId, "Properties")
    }

    /**
     * Holding WorkerSyncLock.lock for the whole run serializes it with any other code that
     * synchronizes on that lock. Because the network steps run inside the lock, a slow refresh or
     * call-home post makes those other holders wait. Each exit path reports through
     * useCaseCallback and then returns.
     */
    override fun executeUseCase() {
        synchronized(WorkerSyncLock.lock) {
            try {
                // A request that is not a StoreHolderRequest throws ClassCastException here and is
                // reported as ERROR_LEASE_WORK_FAILED_UNEXPECTED.
                val storeRequest = request as StoreHolderRequest
                val store = storeRequest.getStore()
                // Check if lease workflow feature switch is enabled
                if (!FeatureFlags.getInstance().isFeatureEnabled(
                        ResourceIds.leaseWorkflowFeature,
                        store.storeId
                    )
                ) {
                    // When the flag is off, stopLeaseWorkflow is called for the store before
                    // LEASE_WORKFLOW_DISABLED is reported with no error type.
                    continuityUtils.stopLeaseWorkflow(store.storeId)
                    AppLogger.traceError2(
                        logTag,
                        "ServiceContinuity",
                        "Shield Feature flag is disabled. Exiting Workflow!"
                    )
                    val response = ErrorOnlyResponse(ResponseType.LEASE_WORKFLOW_DISABLED, null)
                    useCaseCallback.onError(response)
                    return
                }

                // Refresh advanced resiliency from the account service
                val successRefreshAdvanceResiliencyRequest =
                    accountDocumentRefreshService.refreshAdvancedResiliency(store)
                // A failed refresh counts as a failure, not a disable. It does not call
                // stopLeaseWorkflow, so work scheduled by an earlier run stays in place.
                if (!successRefreshAdvanceResiliencyRequest) {
                    AppLogger.traceError2(
                        logTag,
                        "ServiceContinuity",
                        "Refresh account service failed. Exiting Workflow!"
                    )
                    val response = ErrorOnlyResponse(
                        ResponseType.LEASE_WORKFLOW_FAILED,
                        ErrorType.ERROR_LEASE_WORKFLOW_REFRESH_ACCOUNT_DOCUMENT_FAILED
                    )
                    useCaseCallback.onError(response)
                    return
                }

                // Check if advanced workspace resiliency is enabled for the store
                if (!store.isCasRequested) {
                    AppLogger.traceError2(
                        logTag,
                        "ServiceContinuity",
                        "Advanced workspace resiliency disabled. Exiting Shield Workflow"
                    )
                    // Unlike the feature-flag branch, this branch also logs the shield state
                    // through logShieldEnabled before stopping the store's lease workflow.
                    continuityUtils.logShieldEnabled(store.isCasRequested, store)
                    continuityUtils.stopLeaseWorkflow(store.storeId)
                    val response = ErrorOnlyResponse(ResponseType.LEASE_WORKFLOW_DISABLED, null)
                    useCaseCallback.onError(response)
                    return
                }

                // Check if lease service url and lease sync server url are both available
                val leaseServiceUrl = getLeaseServiceUrl(store.storeId)
                val leaseSyncServiceUrl = getLeaseSyncServiceUrl(store.storeId)
                // Both lease URLs are read before either one is stored. A missing sync URL
                // therefore stops the run before the lease service endpoint is written.
                if (leaseServiceUrl == null || leaseSyncServiceUrl == null) {
                    AppLogger.traceError2(
                        logTag,
                        "ServiceContinuity",
                        "Lease service endpoint or lease sync service endpoint is missing."
                    )
                    val response = ErrorOnlyResponse(
                        ResponseType.LEASE_WORKFLOW_FAILED,
                        ErrorType.ERROR_LEASE_SERVER_URL_MISSING
                    )
                    useCaseCallback.onError(response)
                    return
                }

                // Store lease server and lease sync server endpoints
                if (!leaseServiceEndpointsHandler.storeEndpoints(
                        store,
                        "leaseService",
                        leaseServiceUrl
                    )
                ) {
                    AppLogger.traceError2(
                        logTag,
                        "ServiceContinuity",
                        "Store endpoints belong to lease server failed."
                    )
                    val response = ErrorOnlyResponse(
                        ResponseType.LEASE_WORKFLOW_FAILED,
                        ErrorType.ERROR_LEASE_SERVER_ENDPOINTS_STORE_FAILED
                    )
                    useCaseCallback.onError(response)
                    return
                }

                // The sync endpoints are stored only after the lease service endpoints succeed. If
                // this call fails, the lease service endpoints already written stay stored.
                if (!leaseServiceEndpointsHandler.storeEndpoints(
                        store,
                        "leaseSyncService",
                        leaseSyncServiceUrl
                    )
                ) {
                    AppLogger.traceError2(
                        logTag,
                        "ServiceContinuity",
                        "Store endpoints belong to lease sync server failed."
                    )
                    val response = ErrorOnlyResponse(
                        ResponseType.LEASE_WORKFLOW_FAILED,
                        ErrorType.ERROR_LEASE_SYNC_SERVER_ENDPOINTS_STORE_FAILED
                    )
                    useCaseCallback.onError(response)
                    return
                }

                // Lease workflow already ran for this store: only re-run the sync job
                if (store.isIgnoreCache()) {
                    // This shortcut skips properties, the resource-leasing check and call home. It
                    // still runs after both endpoint stores, so endpoints are written again on
                    // every run.
                    AppLogger.verbose(logTag, "Re-running ZalbeLia Job")
                    ConnectionLeaseJobs.scheduleLeaseWork(store.storeId)
                    AppLogger.verbose(
                        logTag,
                        "Lease workflow already run in next store launch. Lease workflow runs successfully."
                    )
                    val response = ErrorOnlyResponse(ResponseType.LEASE_WORKFLOW_SUCCESS, null)
                    useCaseCallback.onSuccess(response)
                    return
                }

                // Check if lease properties endpoint is available
                val leasePropertiesUrl = getLeasePropertiesUrl(store.storeId)
                // Properties are fetched only on a full run. A missing properties URL fails the
                // run even though the endpoints have already been stored.
                if (leasePropertiesUrl == null) {
                    AppLogger.traceError2(logTag, "ServiceContinuity", "Lease properties endpoint is missing.")
                    val response = ErrorOnlyResponse(
                        ResponseType.LEASE_WORKFLOW_FAILED,
                        ErrorType.ERROR_LEASE_PROPERTIES_URL_MISSING
                    )
                    useCaseCallback.onError(response)
                    return
                }

                if (!leasePropertiesHandler.storeLeaseProperties(
                        store,
                        leasePropertiesUrl,
                        true
                    )
                ) {
                    AppLogger.traceError2(logTag, "ServiceContinuity", "Store lease properties failed.")
                    val response = ErrorOnlyResponse(
                        ResponseType.LEASE_WORKFLOW_FAILED,
                        ErrorType.ERROR_LEASE_PROPERTIES_STORE_FAILED
                    )
                    useCaseCallback.onError(response)
                    return
                }

                AppLogger.verbose(logTag, "Start periodic lease properties worker.")
                // The properties worker is scheduled before the leasing check below, so it stays
                // scheduled even when that check cancels the run as LEASE_WORKFLOW_DISABLED.
                propertiesWorkerScheduler.schedulePropertiesWorker(store.storeId)

                // This is the only disable branch that does not call stopLeaseWorkflow. It logs at
                // both info and trace level and reports LEASE_WORKFLOW_DISABLED.
                if (!leasePropertiesUtils.isAlwaysBypassAuthForCachedResources(store.storeId)) {
                    AppLogger.info(
                        logTag,
                        "Lease workflow canceled as resource leasing is not enabled."
                    )
                    AppLogger.traceError2(
                        logTag,
                        "ServiceContinuity",
                        "Lease workflow canceled as resource leasing is not enabled."
                    )
                    val response = ErrorOnlyResponse(ResponseType.LEASE_WORKFLOW_DISABLED, null)
                    useCaseCallback.onError(response)
                    return
                }

                // Send call home request
                val callHomeUrl = getCallHomeUrl(store.storeId)
                if (callHomeUrl == null) {
                    AppLogger.traceError2(logTag, "ServiceContinuity", "Call home endpoint is missing")
                    val response = ErrorOnlyResponse(
                        ResponseType.LEASE_WORKFLOW_FAILED,
                        ErrorType.ERROR_LEASE_CALL_HOME_URL_MISSING
                    )
                    useCaseCallback.onError(response)
                    return
                }
                // The first call-home post happens synchronously here, and the call-home worker is
                // scheduled only if it succeeds.
                if (!callHomeService.postCallHome(store, callHomeUrl, true)) {
                    AppLogger.traceError2(logTag, "ServiceContinuity", "Post call home request failed.")
                    val response = ErrorOnlyResponse(
                        ResponseType.LEASE_WORKFLOW_FAILED,
                        ErrorType.ERROR_LEASE_CALL_HOME_POST_FAILED
                    )
                    useCaseCallback.onError(response)
                    return
                }

                AppLogger.verbose(logTag, "Start periodic lease call home request worker.")
                callHomeWorkerScheduler.scheduleCallHomeRequest(store.storeId)

                // The lease job is scheduled on a full run too, not only in the ignore-cache
                // shortcut.
                ConnectionLeaseJobs.scheduleLeaseWork(store.storeId)
                AppLogger.verbose(logTag, "Lease workflow runs successfully.")
                // The flag is set last, after all scheduling. An earlier failure leaves it unset,
                // so the next run repeats the full sequence.
                store.setIgnoreCache(true)
                val response = ErrorOnlyResponse(ResponseType.LEASE_WORKFLOW_SUCCESS, null)
                useCaseCallback.onSuccess(response)
                return
            } catch (ex: Exception) {
                // If the UsageStats setting equals 1, the exception goes to Crashlytics only.
                // Otherwise it goes only to the trace log, so each failure is recorded in one of
                // the two places.
                if (ComponentFactory.createPreferencesStore()
                        .getSetting(PreferencesContract.SettingType.UsageStats) == 1
                ) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    FirebaseCrashlytics.getInstance()
                        .log("Lease workflow runs failed: " + ex.message)
                } else {
                    AppLogger.traceError2(
                        logTag,
                        "ServiceContinuity",
                        "Lease workflow runs failed: ${ex.message}"
                    )
                }
                // Any exception, whether from a collaborator or from the cast, ends with
                // ERROR_LEASE_WORK_FAILED_UNEXPECTED. The lock is released when the synchronized
                // block exits.
                val response = ErrorOnlyResponse(
                    ResponseType.LEASE_WORKFLOW_FAILED,
                    ErrorType.ERROR_LEASE_WORK_FAILED_UNEXPECTED
                )
                useCaseCallback.onError(response)
            }
        }
    }
}
