/*
 * Turns the result of one lease launch attempt into telemetry, analytics events and UI actions,
 * for a resource, store and callback id fixed at construction. The success and error handlers both
 * call LeaseLaunchUtils to restore the resource's launch preference. The error path may instead
 * swap the preference to IcaOnly and relaunch through the presenter with fallback params.
 * sendCasEvent and sendGaEvent forward a launch result label and its dimension map to UpsParser
 * and AnalyticsTracker. The two lease handlers cast the resource to SfResource, so they expect a
 * store-front resource with clMetadata set.
 */
package com.pelvaro.client.Receiver.shield.launch

import app.payload.TelemetryLaunchInfo
import app.payload.CasEventHandler as UpsParser
import app.analytics.AnalyticsTracker
import com.pelvaro.hdx.client.shield.LeaseLaunchInfo
import com.pelvaro.client.Receiver.presenters.BrowserPresenter
import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.repository.stores.Resource.ResourceType
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.shield.utils.LeaseLaunchUtils
import com.pelvaro.client.Receiver.shield.utils.TelemetryLaunchUtils
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.common.uihdx.constants.Constants

/**
 * callBackId is handed unchanged to the view or the presenter by both lease handlers.
 */
class LeaseLaunchHandler(private val resource: Resource, private val store: StoreFrontStore, private val callBackId: String) {
    private val logTag = "Shield:LeaseLaunchHandler"

    /**
     * Application is checked before desktop, so a resource of both types resolves to APPLICATION.
     * Null means neither, and callers that call toString() on the result then record the text
     * "null".
     */
    private fun resolveResourceType(resource: Resource): ResourceType? {
        return when {
            resource.isOfType(ResourceType.APPLICATION) -> ResourceType.APPLICATION
            resource.isOfType(ResourceType.DESKTOP) -> ResourceType.DESKTOP
            else -> null
        }
    }

    fun sendCasEvent(launchResultLabel: String, dimension: HashMap<String, Any>) {
        AppLogger.verbose(logTag, "Send CAS event for telemetry: $launchResultLabel, $dimension")

        // Without a transactionId no CAS event is sent at all; the method only logs and returns.
        if (!dimension.contains("transactionId")) {
            AppLogger.info(logTag, "transactionId missed from the CLM ")
            return
        }

        val resourceTitle = resource.title
        val resourceType = resolveResourceType(resource)?.name
        // failureCode is optional and is null when the key is absent; a value that is present must
        // be a String or the cast throws.
        val failureCode = if (dimension.contains("failureCode")) dimension["failureCode"] as String? else null
        val transactionId = dimension["transactionId"]!! as String
        val telemetryLaunchInfo = TelemetryLaunchInfo(launchResultLabel, transactionId, resourceTitle, resourceType, failureCode)
        // The event is keyed by the store id, and resourceType is the enum name, such as
        // "DESKTOP", or null.
        UpsParser.logTelemetryLaunch(store.storeId, telemetryLaunchInfo)
        AppLogger.verbose(logTag, "Send CAS event for telemetry successfully.")
    }

    /**
     * Records a session-manager event under the store id, passing type, code and message through
     * unchanged.
     */
    fun reportSessionEvent(type: String, code: String, message: String) {
        UpsParser.logPostLaunch(store.storeId,
                Constants.CasEvents.SESSION_MANAGER_CLXMTP, type, code, message)
    }

    fun handleLeaseError(presenter: BrowserPresenter, transactionId: String, errorCode: Int) {
        AppLogger.verbose(logTag, "onError: $transactionId, $errorCode")
        // Callers must pass an SfResource whose clMetadata is set; otherwise the cast or the !!
        // below throws.
        val sfResource = resource as SfResource

        // For analytics purposes
        val map: MutableMap<String, String?> = HashMap(5)
        // Analytics reports the preference the resource had before any temporary swap, because a
        // saved originLaunchPreference wins over the current clMetadata value. For example, after
        // setLaunchPreference(r, "IcaOnly") on a LeaseFallbackToIca resource, this reports
        // LeaseFallbackToIca.
        var launchPreference = sfResource.clMetadata!!.launchPreference
        if (sfResource.originLaunchPreference != null) {
            launchPreference = sfResource.originLaunchPreference!!
        }
        val resourceType = resolveResourceType(resource).toString()

        map["Launch_Preference"] = launchPreference
        map["Cloud_Offline"] = store.isDevicePostureFlag.toString()
        map["transactionId"] = transactionId
        map["Session_Type"] = resourceType
        map["Failure_Reason"] = errorCode.toString()
        AnalyticsTracker.getInstance().trackEvent("CL_Hdx_Session_Fail", map)

        // The lease failure is logged before the code decides between the two branches below.
        UpsParser.logPostLaunch(store.storeId,
                Constants.CasEvents.SESSION_MANAGER_LEASE_RESOLUTION, "Error", "SessionManager.LeaseResolution.Failed",
                "Unable to attempt lease launch.")
        // If the resource isn't lease launchable, don't try to create an ICA, show the error to the user
        val launchPermission = sfResource.clMetadata!!.launchPreference
        // This reads the current, possibly swapped preference, unlike the analytics value above.
        // Only the exact string LeaseFallbackToIca takes the relaunch branch. Any other value,
        // including LeaseOnly, ends the launch with an error shown to the user.
        if (launchPermission != "LeaseFallbackToIca") {
            AppLogger.info(logTag, "Show lease launch error dialog for transactionId $transactionId")
            // reset the launch preference to the origin one
            LeaseLaunchUtils.resetLaunchPreference(sfResource)
            // The numeric error code is mapped to a LeaseLaunchErrorType, and the view receives
            // that type's own code.
            val errorType = LeaseLaunchErrorType.fromCode(errorCode)
            presenter.view.onResourceLaunchRejected(callBackId, false)
            presenter.view.updateLeaseStatus(transactionId, errorType.code, true)
        } else {
            // Swapping to IcaOnly saves LeaseFallbackToIca as the origin, so later success or
            // error handling restores it. The fallback params look like
            // "storeKey@@resourceId@@LeaseFallbackToIca", which hasLeaseFallbackToIcaParam
            // detects.
            LeaseLaunchUtils.setLaunchPreference(sfResource, "IcaOnly")
            val params: String = LeaseLaunchUtils.buildFallbackLaunchParams(store, sfResource)
            AppLogger.info(logTag, "Fall back correlationId $transactionId to ICA launch with $params")
            presenter.launch(params, callBackId, true)
        }
    }

    /**
     * Nothing is sent when TelemetryLaunchUtils.extractParams returns null. The prefix test
     * ignores case, so "Succeeded" or "SUCCEEDED_x" count as success. Every other label, including
     * an empty one, is reported as a failure.
     */
    fun sendGaEvent(launchResultLabel: String, dimension: HashMap<String, Any>) {
        AppLogger.verbose(logTag, "Send GA event for telemetry: $launchResultLabel, $dimension")
        val params: Map<String, String>? = TelemetryLaunchUtils.extractParams(dimension)
        if (params != null) {
            if (launchResultLabel.startsWith("succeeded", ignoreCase = true)) {
                AnalyticsTracker.getInstance().trackEvent("CL_Telemetry_Launch_Succeeded", params)
            } else {
                AnalyticsTracker.getInstance().trackEvent("CL_Telemetry_Launch_Failed", params)
            }
            AppLogger.verbose(logTag, "Send GA event for telemetry successfully.")
        }
    }

    fun handleLeaseSuccess(presenter: BrowserPresenter, transactionId: String,
                           icaFile: String, endpointPublicKey: String,
                           gateConnectionToken: String?,
                           connLeaseLaunchStartTime: Long,
                           clxmtpTime: Long,
                           connectionType: String,
                           resolutionType: String,
                           launchType: String,
                           vsr: String) {
        // Same precondition as the error path: the resource must be an SfResource with clMetadata
        // set.
        val sfResource = resource as SfResource

        // Reset the launch preference to the origin one
        LeaseLaunchUtils.resetLaunchPreference(sfResource)
        val resourceType = resolveResourceType(resource)

        // The reset above runs first, so launchPreference here is the restored origin value rather
        // than a temporary swap. customerId falls back to an empty string when serverHostName2 is
        // null. resourceType becomes the text "null" for a resource that is neither an application
        // nor a desktop.
        val leaseLaunchInfo = LeaseLaunchInfo(
                transactionId = transactionId,
                endpointPublicKey = endpointPublicKey,
                gatewayConnectionTicket = gateConnectionToken,
                launchPreference = sfResource.clMetadata!!.launchPreference,
                cloudOffline = store.isDevicePostureFlag.toString(),
                customerId = store.serverHostName2 ?: "",
                connLeaseLaunchStartTime = connLeaseLaunchStartTime,
                clxmtpTime = clxmtpTime,
                resourceType = resourceType.toString(),
                connectionType = connectionType,
                resolutionType = resolutionType,
                launchType = launchType,
                vsrStatus = vsr
        )
        AppLogger.verbose(logTag, "onSuccess: $transactionId, resourceType: $resourceType")
        UpsParser.logPostLaunch(store.storeId,
                Constants.CasEvents.SESSION_MANAGER_LEASE_RESOLUTION,
                "End", "SessionManager.LeaseResolution.Success",
                "Successfully resolved lease resource -- will attempt launch.")

        // The view receives the type twice: once as text inside leaseLaunchInfo and once as the
        // nullable enum itself.
        presenter.view.launchWithLease(callBackId, icaFile, leaseLaunchInfo,
                resourceType)
    }
}
