package com.pelvaro.client.Receiver.calraNia

import app.auth2.AuthServiceClient as AMRepository
import http.client.CustomHttpPost as PowerOffRequest
import app.analytics.AnalyticsTracker as EventManager
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Process
import androidx.fragment.app.FragmentActivity
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.exceptions.AMSystemException
import com.pelvaro.client.Receiver.calraNia.ui.InspectionView
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.ui.activities.BaseActivity
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.errormapper.CtxErrorRemediationAction
import com.pelvaro.hdx.client.ActivityHolder
import com.pelvaro.hdx.client.capability.DeviceEdgeCase
import com.pelvaro.util.LogFacade
import app.factory.ComponentFactory
import app.factory.ServiceLocator
import flags.FeatureFlags as FeatureFlagManager
import launcher.ActivityLauncher
import res.ResIds
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import kotlin.system.exitProcess

/**
 * Process-wide holder for Inspect Connection state. All fields are plain mutable statics with no
 * synchronization, so callers on different threads can observe partial updates.
 */
internal object CalraNiaHelper {
    private var resourceName: String? = null
    private var icon: Bitmap? = null
    private var powerOffUrl: URL? = null
    /**
     * Null means "not yet computed". Every setter that feeds updateFeatureFlag resets it to null
     * so the next isCalraNiaEnabled call recomputes it.
     */
    private var featureEnabledCache: Boolean? = null
    private var resourceAvailable: Boolean = false
    private var inspectEnabled: Boolean = false
    private var excluded: Boolean = false
    private var resourceDetailsUpdated: Boolean = true
    private var powerOffAllowed: Boolean = false
    private var resourceReady: Boolean = false
    private var featureFlagName: String? = null
    private var suppressed: Boolean = false
    private var featureFlagAllowed: Boolean = true
    /**
     * Matches a "Title=" key only at the start of the text or right after a line break, and
     * captures the rest of that line. "xTitle=Foo" does not match, while "\nTitle=Foo" yields
     * "Foo".
     */
    private const val titlePattern: String = "(?:^|[\\n\\r])Title=([^\\n\\r]+)"
    private var appName: String = "WorkspaceApp"
    const val retryLimit: Int = 8
    private var uiCallback: InspectionView? = null
    private var restartRequested: Boolean = false


    /**
     * Enables or disables the Inspect Connection feature.
     * @param status Whether the feature should be enabled (`true`) or disabled (`false`).
     */
    @JvmStatic
    fun setInspectEnabled(status: Boolean) {
        inspectEnabled = status
        // inspectEnabled is an input to the cached result, so the cache must be dropped or the old
        // value would persist.
        featureEnabledCache = null
    }

    /**
     * Checks to determine if window and device are compliant
     * @return `true` if the device is edge device, `false` if its not otherwise.
     */
    @JvmStatic
    fun isEdgeDevice(): Boolean {
        val context = getContext()
        return PlatformUtils.isSemDesktopMode(context.resources.configuration) ||
                PlatformUtils.isArcDevice(context) ||
                DeviceEdgeCase.isZebraWorkstation(context) ||
                DeviceEdgeCase.isZebraDeviceDualMode(ActivityHolder.getInstance().activity)
    }


    /**
     * Extracts the resource title from the provided `.ica` file content using a predefined regex pattern.
     * @param icaFile The content of the `.ica` file as a string.
     */
    @JvmStatic
    fun loadResourceName(icaFile: String) {
        // Replaces the name even when the pattern finds nothing, then persists it together with
        // whatever icon is currently held.
        resourceName = AndroidUtil.extractValue(icaFile, titlePattern)
        saveResourceDetails()
    }

    /**
     * Persists the resource's name and icon to SharedPreferences and the device's local storage.
     */
    @JvmStatic
    fun saveResourceDetails() {
        val sharedPreferences = CitrixApplication.getInstance().context.getSharedPreferences("CalraNiaData", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit().apply {
            putString("resourceName", resourceName)
            // saveIconToFile runs on every save and rewrites the same "ResourceImage" file. A null
            // result stores a null path.
            putString("resourceIcon", saveIconToFile(icon))
        }
        editor.apply()
    }

    /**
     * Updates the resource details (name, icon, and power-off URL) with the provided `Resource` object.
     * @param resource The `Resource` object containing the updated details.
     */
    @JvmStatic
    fun updateResourceDetails(resource: Resource) {
        resourceDetailsUpdated = true
        icon = resource.image
        resourceName = resource.title
        // Unchecked cast. A Resource that is not an SfResource throws ClassCastException after
        // icon and name have already been overwritten.
        powerOffUrl = (resource as SfResource).powerOffUrl
        // This feeds isFeatureFlagAllowedAndActive but does not reset featureEnabledCache.
        resourceAvailable = resource.isCalraNiaSupported
        saveResourceDetails()
        LogFacade.logger.logVerbose("CalraNiaHelper", "fetchResourceDetails details updated with name: $resourceName and iconUrl: $icon and powerOffUrl: $powerOffUrl")
    }

    /**
     * Checks if the resource is ready for Inspect Connection.
     * @return `true` if the resource is ready, `false` otherwise.
     */
    @JvmStatic
    fun isResourceReady(): Boolean = resourceReady

    /**
     * Maps an `ErrorType` to its corresponding resource identifier.
     * @param errorType The `ErrorType` to map.
     * @return The corresponding resource identifier as a string, or an empty string if no mapping is found.
     */
    @JvmStatic
    fun mapErrorType(errorType: ErrorType): String {
        return when (errorType) {
            ErrorType.ERROR_SF_ICA_RESOURCE_UNAVAILABLE_ERROR -> "resourceunavailable"
            ErrorType.ERROR_SF_ICA_RESOURCE_REMOVED_ERROR -> "appremoved"
            ErrorType.ERROR_SF_ICA_NO_MORE_ACTIVE_SESSION_ERROR -> "nomoreactivesessions"
            ErrorType.ERROR_SF_ICA_NO_LICENSE_ERROR -> "notlicensed"
            ErrorType.ERROR_SF_ICA_NO_DESKTOP_AVAILABLE_ERROR -> "unavailabledesktop"
            ErrorType.ERROR_SF_ICA_CANNOT_CONNECT_TO_WORKSTATION_ERROR -> "couldnotconnecttoworkstation"
            ErrorType.ERROR_SF_ICA_MAINTENANCE_ERROR -> "workstationinmaintenance"
            ErrorType.ERROR_SF_ICA_RESOURCE_ERROR -> "resourceerror"
            ErrorType.ERROR_SF_ICA_GENERAL_APP_LAUNCH_ERROR -> "generalapplauncherror"
            ErrorType.ERROR_SF_ICA_RETRY_UNKNOWN_ERROR -> "unknown"
            ErrorType.ERROR_SF_ICA_RETRY_REBOOTING_ERROR -> "rebooting"
            ErrorType.ERROR_SF_ICA_RETRY_RESUMING_ERROR -> "resuming"
            ErrorType.ERROR_SF_EXTENDED_ERROR_PREPARE_RESULT_FAILED -> "prepare-result-failed"
            ErrorType.ERROR_SF_EXTENDED_ERROR_PREPARE_RESULT_OVERLOADED -> "prepare-result-overloaded"
            ErrorType.ERROR_SF_EXTENDED_ERROR_NO_CONNECTION_TO_VDA -> "no-connection-to-vda"
            ErrorType.ERROR_SF_EXTENDED_ERROR_SESSION_LIMIT_REACHED -> "session-limit-reached"
            ErrorType.ERROR_SF_EXTENDED_ERROR_MAX_PER_ENTITLEMENT_INSTANCE_EXCEEDED -> "max-per-entitlement-instances-exceeded"
            ErrorType.ERROR_SF_EXTENDED_ERROR_MAX_PER_USER_INSTANCE_EXCEEDED -> "max-per-user-instances-exceeded"
            ErrorType.ERROR_SF_EXTENDED_ERROR_MAX_PER_MACHINE_INSTANCE_EXCEEDED -> "max-per-machine-instances-exceeded"
            ErrorType.ERROR_SF_EXTENDED_ERROR_MAX_TOTAL_INSTANCE_EXCEEDED -> "max-total-instances-exceeded"
            ErrorType.ERROR_SF_EXTENDED_ERROR_PREPARE_RESULT_CREDENTIALS_TYPE_NOT_SUPPORTED -> "prepare-result-credentials-type-not-supported"
            ErrorType.ERROR_SF_EXTENDED_ERROR_PREPARE_RESULT_PROTOCOL_MISMATCH -> "prepare-result-protocol-mismatch"
            else -> ""
        }
    }

    /**
     * Returns the cached result, computing it on first use or after any invalidating setter. A
     * null cache is reported as false only if the computation leaves it null.
     */
    @JvmStatic
    fun isCalraNiaEnabled(): Boolean {
        if (featureEnabledCache == null) {
            updateFeatureFlag()
        }
        return featureEnabledCache == true
    }

    /**
     * Sets the callback that is notified after a successful VDA restart.
     * @param callback The callback to notify.
     */
    @JvmStatic
    fun setUiCallback(callback: InspectionView?) {
        uiCallback = callback
    }

    /***
     * Suppress flag for suppressing inspect connection
     * @param value Whether to suppress inspect connection (`true`) or not (`false`).
     */
    @JvmStatic
    fun setSuppressed(value: Boolean) {
        suppressed = value
        featureEnabledCache = null
    }

    /***
     * Sets the excluded flag that blocks the feature.
     * @param value Whether the feature should be blocked (`true`) or not (`false`).
     */
    fun setExcluded(value: Boolean) {
        // Unlike the other gating setters, this does not clear featureEnabledCache. excluded only
        // affects isFeatureFlagAllowedAndActive.
        excluded = value
    }

    @JvmStatic
    fun setRestartRequested(value: Boolean) {
        // Read after a successful power-off to decide whether the progress indicator is shown.
        restartRequested = value
    }

    /**
     * Sets the resource readiness status.
     * @param value Whether the resource is ready for Inspect Connection.
     */
    @JvmStatic
    fun setResourceReady(value: Boolean) {
        resourceReady = value
    }

    /**
     * Sets the feature flag allowed status.
     * @param value Whether the feature flag is allowed.
     */
    @JvmStatic
    fun setFeatureFlagAllowed(value: Boolean) {
        featureFlagAllowed = value
        featureEnabledCache = null
    }

    /***
     * Sets whether the resource details were updated.
     * */
    @JvmStatic
    fun setResourceDetailsUpdated(value: Boolean) {
        resourceDetailsUpdated = value
    }

    /**
     * Sets the power-off allowed feature flag.
     * @param value Whether power-off is allowed.
     */
    @JvmStatic
    fun setPowerOffAllowed(value: Boolean) {
        powerOffAllowed = value
        featureEnabledCache = null
    }

    /**
     * Sets the name of the feature flag.
     * @param name flag name.
     */
    fun setFeatureFlagName(name: String?) {
        featureFlagName = name
    }

    /**
     * Sets application name to differentiate between different applications. The feature is only active for "WorkspaceApp"
     * @param appNameInput Application name
     */
    fun setAppName(appNameInput: String) {
        appName = appNameInput
    }

    /**
     * Sets resource name inputted
     * @param name Resource name
     */
    fun setResourceName(name: String?) {
        resourceName = name
    }

    /**
     * Retrieves resource name
     * @return Resource name
     */
    fun getResourceName(): String? {
        return resourceName
    }

    /**
     * Retrieves resource icon
     * @return Resource icon
     */
    fun getIcon(): Bitmap? {
        return icon
    }

    /**
     * Retrieves application name
     * @return Application name
     */
    fun getAppName(): String {
        return appName
    }

    /**
     * Determines if the feature flag is allowed and active.
     * @return `true` if the feature flag is allowed and active, `false` otherwise.
     */
    fun isFeatureFlagAllowedAndActive(): Boolean = resourceAvailable && !excluded && inspectEnabled && appName == "WorkspaceApp"

    /**
     * Copies transaction and platform details to the clipboard.
     * @param transactionDetails Transaction details.
     * @param platformDetails Platform details.
     * @param context The context in which the operation is performed.
     */
    fun copyInfoToClipboard(transactionDetails: String, platformDetails: String, context: Context) {
        val copyableInfoHeader = context.getString(ResIds.transactionDetailsHeader)
        val platformDetailsHeader = context.getString(ResIds.platformDetailsHeader)
        // The headers are concatenated directly with the details, so any separators must come from
        // the resource strings or the inputs.
        val copyableInfoMessage = copyableInfoHeader + transactionDetails + platformDetailsHeader + platformDetails

        val clipboardManager: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData: ClipData = ClipData.newPlainText("Transaction and Platform Info", copyableInfoMessage)
        clipboardManager.setPrimaryClip(clipData)
    }

    /**
     * Creates a store request with the provided store ID.
     * @param storeId The store ID to use in the request.
     * @return A configured `AMAuthFlags` object.
     */
    @Throws(AMException::class)
    fun createStoreRequest(storeId: String?): AMParams.AMAuthFlags {
        // An empty ID is rejected the same as null, so the request never carries a blank store ID.
        if (storeId == null || storeId.isEmpty()) {
            throw AMException(ErrorType.ERROR_STORE_CONFIG_NO_STORE_ID, AMSystemException("Store ID null"))
        }
        val storeRequest = AMParams.AMAuthFlags()
        storeRequest.setStoreId(storeId)
        return storeRequest
    }

    /**
     * Retrieves the application context.
     * @return The application context.
     */
    fun getContext(): Context {
        return CitrixApplication.getInstance().getApplicationContext()
    }

    /**
     * Opens the feedback activity.
     * @param activity The activity in which the operation is performed.
     */
    fun openFeedback(activity: FragmentActivity?) {
        val feedbackIntent = Intent(activity, ComponentFactory.getFeedbackActivityClass())
        val feedbackArguments = Bundle()
        feedbackArguments.putInt(
            "FeedbackAction", BaseActivity.FeedBackChoice.SendFeedback.ordinal
        )
        feedbackIntent.putExtras(feedbackArguments)


        // The unchecked cast throws when activity is null, even though the parameter type allows
        // it.
        ActivityLauncher.launch(activity as Activity, feedbackIntent)

    }

    /**
     * Performs remediation based on the provided remediation action.
     * @param remediationAction The remediation action to perform.
     */
    fun performRemediation(remediationAction: CtxErrorRemediationAction?) {
        when (remediationAction) {
            CtxErrorRemediationAction.RestartVDA -> restartVda()
            CtxErrorRemediationAction.RestartCWA -> restartCwa()
            else -> {
                LogFacade.logger.logVerbose("CalraNiaHelper", "No remediation action performed for: $remediationAction")
            }
        }
    }

    /**
     * Restarts the application.
     */
    fun restartCwa() {
        LogFacade.logger.logVerbose("CalraNiaHelper", "Restarting CWA")
        val application = CitrixApplication.getInstance().getContext()

        // getLaunchIntentForPackage may return null, hence the safe call inside apply. CLEAR_TOP
        // with NEW_TASK is needed because this starts from an application context.
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName).apply {
            this?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        application.startActivity(intent)
        (application as? Activity)?.finishAffinity()
        // The process is killed right after the relaunch is requested, so the new launch starts in
        // a fresh process with no static state from this object.
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /**
     * Restarts the Virtual Delivery Agent (VDA).
     */
    fun restartVda() {
        LogFacade.logger.logVerbose("CalraNiaHelper", "Restarting VDA")
        val activeStoreId: String? = AndroidUtil.getActiveStoreId()
        val amRepository: AMRepository? = ServiceLocator.getDataStore()
        // Without a valid store ID no power-off is attempted and the workspace UI is not updated.
        val amRequest: AMParams.AMAuthFlags = try {
            createStoreRequest(activeStoreId)
        } catch (exception: AMException) {
            LogFacade.logger.logError("CalraNiaHelper", "Error generating AM request: ${exception.message}")
            return
        }
        powerOffUrl?.let { fetchedPowerOffUrl: URL ->
            val powerOffRequest = PowerOffRequest(fetchedPowerOffUrl.toString())
            try {
                // A missing repository is treated as a failed power-off.
                val success: Boolean = amRepository?.checkResource(amRequest, powerOffRequest) ?: false
                LogFacade.logger.logVerbose("CalraNiaHelper", "Response from restartVDA: $success")
                if (success) {
                    uiCallback?.setProgressVisible(restartRequested)
                } else {
                    CalraNiaErrorStateManager.updateWorkspaceUi(false)
                }
            } catch (e: AMException) {
                LogFacade.logger.logError("CalraNiaHelper", "Error during VDA restart: ${e.message}")
                CalraNiaErrorStateManager.updateWorkspaceUi(false)
            }
        } ?: LogFacade.logger.logError("CalraNiaHelper", "Restart URL is null").also { CalraNiaErrorStateManager.updateWorkspaceUi(false) }
    }

    /**
     * Updates the feature flag based on the feature flag name and active state.
     */
    fun updateFeatureFlag() {
        val isFeatureFlagEnabled: Boolean? = FeatureFlagManager.getInstance().isFeatureEnabled(ResIds.calraNiaFeatureFlag, featureFlagName)
        LogFacade.logger.logVerbose("CalraNiaHelper", "Inspect Connection UI feature flag enabled: $isFeatureFlagEnabled")
        // The !! throws NullPointerException if the flag manager returns null, leaving the cache
        // null so the next call tries again. All four conditions must hold for the feature to be
        // enabled.
        featureEnabledCache = inspectEnabled && isFeatureFlagEnabled!! && !suppressed && featureFlagAllowed
        // Tracked on every recomputation, regardless of whether the result is true or false.
        EventManager.getInstance().trackEvent("Inspect_Connection", "CalraNiaEnabled")
    }

    /**
     * Saves the resource icon to the application's local storage directory.
     * @param icon The resource icon as a `Bitmap`.
     * @return The file path as a string if successful, or `null` in case of an error.
     */
    fun saveIconToFile(icon: Bitmap?): String? {
        val imageFile = File(AndroidUtil.getAppContext().filesDir, "ResourceImage")
        var outputStream: FileOutputStream? = null
        var imagePath: String? = null
        try {
            outputStream = FileOutputStream(imageFile)
            // Quality 100 is ignored for PNG. A null icon leaves an empty file but still returns
            // its path.
            icon?.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            imagePath = imageFile.absolutePath
        } catch (e: IOException) {
            // On an IOException the path stays null, so callers receive null instead of a path.
            e.printStackTrace()
        } finally {
            outputStream?.close()
        }
        return imagePath
    }
}
