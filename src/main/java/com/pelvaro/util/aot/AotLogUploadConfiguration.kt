/*
 * Holds process-wide AOT log upload state and passes configuration to an AotLogService. Two
 * updateClientIdentifier overloads read a log server URL, gateway URL and STA ticket from shared
 * preferences or an ICA profile. Both go through updateClientIdentifierInternal, which initializes
 * the service, records the feature flag and then calls configureLogFileService to choose direct or
 * gateway upload. A third overload takes a fetch URI and an HTTP delegate directly. Every
 * configure path stores a sanitized client identifier, and isAotUploadConfigured reads only that
 * identifier.
 */
package com.pelvaro.util.aot

import constants.AotConstants
import android.content.Context
import com.pelvaro.client.Receiver.logger.aot.AotLogService
import com.pelvaro.client.Receiver.logger.aot.AotLogUploadController
import com.pelvaro.client.sessionmanager.ContextProvider
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.hdx.client.icaprofile.IcaProfile
import com.pelvaro.network.authDelegate.ICtxAuthenticatingHttpDelegate
import com.pelvaro.util.Log
import com.pelvaro.util.Utils
import java.net.URI
import featureflags.FeatureFlags

/**
 * Configuration for AOT log uploads.
 */
object AotLogUploadConfiguration {
    const val TAG = "AotLogUploadConfiguration"
    /**
     * Defaults to the controller singleton. setAotLogService replaces it, and only calls made
     * after that reach the new service.
     */
    private var aotLogService: AotLogService = AotLogUploadController.Companion.getInstance()
    // Client identifier used as the log file name
    private var aotClientIdentifier: String = ""
    private var isAotUploadFFEnabled: Boolean = false

    @JvmStatic
    fun configureLogFileService(
        logServerUrl: String,
        gatewayUrl: String,
        staTicket: String,
        context: Context
    ) {
        // An empty server URL returns before the identifier is touched, so an earlier identifier
        // and configuration stay in place.
        if (logServerUrl.isEmpty()) {
            Log.traceWarning(TAG, "configureLogFileService", "logServerUrl is empty; skipping AOT log service configuration")
            return
        }
        // The identifier is the URL with file-path-unsafe characters replaced by underscores, so
        // "a:b/c" becomes "a_b_c" and the length never changes.
        aotClientIdentifier = Utils.sanitizeFileName(logServerUrl)
        // Gateway mode depends on gatewayUrl alone. staTicket is passed on even when it is empty.
        if (gatewayUrl.isEmpty()) {
            Log.traceInfo(TAG, "configureLogFileService", "Configuring logfile service with direct config")
            aotLogService.configureDirectUpload(context, aotClientIdentifier, logServerUrl)
        } else {
            Log.traceInfo(TAG, "configureLogFileService", "Configuring logfile service with gateway config")
            aotLogService.configureGatewayUpload(context, aotClientIdentifier, logServerUrl, gatewayUrl, staTicket)
        }
    }

    /**
     * Updates the AOT log upload configuration from SharedPreferences when a store id is present.
     */
    @JvmStatic
    fun updateClientIdentifier(storeId: String?) {
        val context = ContextProvider.getInstance().getContext()
        if (context == null) {
            Log.traceError(TAG, "updateClientIdentifier", "Failed to get application context")
            return
        }
        // storeId only gates this path. Its value is not used when reading the preferences below.
        if (storeId.isNullOrEmpty()) {
            Log.traceInfo(TAG, "updateClientIdentifier", "storeId is empty, skipping AOT params update from intent")
            return
        }
        // Server URLs sourced from SharedPreferences.
        val sharedPreferences =
            MultiprocessPreferenceHelper.getPreferences(context, "HDX")
        // Absent keys default to empty strings, which the internal method treats as missing
        // parameters.
        val serverUrl =
            sharedPreferences.getString("LogServerLogServerURL", "")
        val gatewayUrl =
            sharedPreferences.getString("LogServerGatewayURL", "")
        val staTicket =
            sharedPreferences.getString("LogServerStaTicket", "")
        Log.i(TAG, "updateClientIdentifier - Configuring logfileservice with shared prefs parameters")
        updateClientIdentifierInternal(context, serverUrl, gatewayUrl, staTicket)
    }

    /**
     * Updates the client identifier for AOT log uploads.
     * Extracts the AOT config from the ICA profile.
     */
    @JvmStatic
    fun updateClientIdentifier(profile: com.pelvaro.hdx.client.icaprofile.IcaProfile) {
        val context = ContextProvider.getInstance().getContext()
        if (context == null) {
            Log.traceError(TAG, "updateClientIdentifier", "Failed to get application context")
            return
        }

        // Server URLs sourced from ICA profile.
        val serverUrl = profile.getString(
            "LogServerLogServerURL", ""
        )
        val gatewayUrl = profile.getString(
            "LogServerGatewayURL", ""
        )
        val staTicket = profile.getString(
            "LogServerStaTicket", ""
        )

        Log.d(TAG, "updateClientIdentifier - Configuring logfileservice with ICA parameters")
        // Each value is asserted non-null here, so a null from the profile throws before
        // updateClientIdentifierInternal's exception handling applies.
        updateClientIdentifierInternal(context, serverUrl!!, gatewayUrl!!, staTicket!!)
    }

    @JvmStatic
    fun updateClientIdentifier(context: Context, logServerFetchUrl: URI, fqdn: String, httpDelegate: ICtxAuthenticatingHttpDelegate) {
        Log.traceInfo(TAG, "updateClientIdentifier", "Configuring logfileservice with httpDelegate")
        // This path has no feature-flag lookup, no empty-value guard and no try block, and it
        // bases the identifier on fqdn rather than on a URL.
        aotLogService.initialize(context)
        aotClientIdentifier = Utils.sanitizeFileName(fqdn)
        aotLogService.configureHttpDelegateUpload(context, aotClientIdentifier, logServerFetchUrl, httpDelegate)
    }

    /**
     * Updates the client identifier for AOT log uploads.
     *
     * @param context Application context
     * @param logServerUrl Log server URL
     * @param gatewayUrl Gateway URL
     * @param staTicket STA ticket
     */
    fun updateClientIdentifierInternal(
        context: Context,
        logServerUrl: String,
        gatewayUrl: String,
        staTicket: String
    ) {
        // Any exception from initialization, the flag lookup or configuration is logged and
        // swallowed, so callers get no failure signal.
        try {
            aotLogService.initialize(context)

            // Check feature flag to determine if AOT upload is enabled
            val aotUploadFF = FeatureFlags.getInstance().IsFeatureEnabled(context.getString(AotConstants.aotUploadFeatureFlag), true)
            // The flag is recorded before the parameter check, so it is updated even when
            // configuration is skipped.
            setIsAotUploadFFEnabled(aotUploadFF)

            // With server empty, gateway set and ticket set, this check passes, but
            // configureLogFileService then returns early on the empty server URL. An empty
            // logServerUrl therefore never configures anything.
            if (logServerUrl.isEmpty() && (gatewayUrl.isEmpty() || staTicket.isEmpty())) {
                Log.traceWarning(TAG, "updateClientIdentifier", "AoT log service configuration skipped due to missing parameters")
                return
            } else {
                Log.d(TAG, "updateClientIdentifier Configuring logfileservice with parameters resolved")
                configureLogFileService(logServerUrl, gatewayUrl, staTicket, context)
            }
        } catch (e: Exception) {
            Log.v(TAG, "Exception while configuring")
            Log.traceError(TAG, "updateClientIdentifier", "Exception during AOT log service configuration: " + e.message)
        }
    }

    @JvmStatic
    fun getClientIdentifier(): String {
        return aotClientIdentifier
    }

    @JvmStatic
    fun isAotUploadConfigured(): Boolean {
        // Sanitizing keeps the length, so this is false only before any configuration or after the
        // httpDelegate path is given an empty fqdn.
        return aotClientIdentifier.isNotEmpty()
    }

    /** Sets the [AotLogService] used for AOT log uploads. */
    @JvmStatic
    fun setAotLogService(aotClientManager: AotLogService) {
        this.aotLogService = aotClientManager
    }

    @JvmStatic
    fun setIsAotUploadFFEnabled(isEnabled: Boolean) {
        this.isAotUploadFFEnabled = isEnabled
        // Also forwarded to Log, so Log's copy of the flag follows every update made here.
        Log.setAotUploadFFEnabled(isEnabled)
    }
}
