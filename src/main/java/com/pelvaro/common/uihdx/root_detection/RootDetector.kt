package com.pelvaro.common.uihdx.root_detection

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.analytics.AnalyticsTracker
import app.multiprocess.MultiprocessSharedPreferences
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.util.LogFacade as AppLogger
import app.guard.DialogInfo
import app.guard.ProtectionHelper
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.common.uihdx.util.ResourceState
import j9.b_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import settings.R

/**
 * Detects whether or not the device is rooted and redirects activities
 * to the rooted device screen if the policy is turned on.
 */
class RootDetector private constructor(context: Context) {
    /**
     * Single process-wide instance, built from the first context passed in. Later contexts are
     * ignored.
     */
    companion object {
        private var instance: RootDetector? = null

        @Synchronized
        fun getInstance(context: Context): RootDetector {
            if (instance == null)
                instance = RootDetector(context)
            return instance!!
        }
    }

    private val scope = CoroutineScope(Dispatchers.IO)
    private val rootBeer = b_2(context)
    private val mutableRootState = MutableStateFlow<ResourceState<Boolean>>(ResourceState.Empty())
    val rootState: StateFlow<ResourceState<Boolean>> = mutableRootState
    private val mutablePolicyState = MutableStateFlow<ResourceState<Boolean>>(ResourceState.Empty())
    private val policyState: StateFlow<ResourceState<Boolean>> = mutablePolicyState
    /**
     * null means the check has not finished yet. updateRootDetectionState waits until both values
     * are non-null.
     */
    private var rooted: Boolean? = null
    private var policyEnabled: Boolean? = null
    private val policyStore: MultiprocessSharedPreferences

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { redirectIfRooted(activity) }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    init {
        policyStore = MultiprocessPreferenceHelper.getPreferences(
                context,
            "app-protection.allow-jail-broken-device"
        )
        // The context must be the Application, or this cast throws ClassCastException.
        val app = context as Application
        // Register activity lifecycle callbacks to redirect to RootedDeviceActivity if the device is rooted
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // Check if the device is rooted and if the policy is enabled.
        checkIfDeviceIsRooted()
        checkIfPolicyIsEnabled()
    }

    private fun checkIfDeviceIsRooted() = scope.launch {
        val rooted = try {
            // The device counts as rooted if either check reports true.
            val rootBeerResult = rootBeer.q() || rootBeer.k()
            if (rootBeerResult) {
                AppLogger.logInfoFeature(
                        "RootDetector",
                        "RootDetection",
                    "This is a rooted device"
                )
            }
            rootBeerResult
        } catch (ex: Exception) {
            AppLogger.logThrowable(
                    "RootDetector",
                "checkIfDeviceIsRooted: RootBeer failed to check if device is rooted",
                ex
            )
            // A failing check counts as not rooted. A value is still set, so the combined state
            // can be emitted.
            false
        }
        setRooted(rooted)
    }

    private fun checkIfPolicyIsEnabled() = scope.launch {
        /*
         *  The policy counts as enabled when at least one stored value
         *  equals "false" (ignoring case). No stored values means disabled.
         */
        val storageKeys = policyStore.getAllDecrypted(true)
        // For example, values {"a": "true", "b": "FALSE"} give enabled. {"a": "true"} or an empty
        // store give disabled.
        val policyEnabled = storageKeys.isNotEmpty() && storageKeys.values.any {
            it.toString().equals("false", ignoreCase = true)
        }
        setPolicyEnabled(policyEnabled)
    }

    private fun sendPolicyAnalytics(source: String, value: String) {
        val params = mapOf(
            "Param1" to source,
            "Param2" to value
        )
        AnalyticsTracker.getInstance().trackEvent("Allow_Jail_Broken_Device_Policy", params)
    }

    private fun setPolicyEnabled(enabled: Boolean?) { policyEnabled = enabled; updateRootDetectionState() }

    // Report rooted state to observers
    private fun setRooted(isRooted: Boolean?) {
        rooted = isRooted
        mutablePolicyState.value = ResourceState.Success(isRooted ?: false)
        updateRootDetectionState()
    }

    private fun updateRootDetectionState() {
        // Only emit values once both have been read
        if (rooted != null && policyEnabled != null) {
            // Blocking applies only when both rooted and policy are true. Any later change to
            // either re-emits the combined value.
            mutableRootState.value = ResourceState.Success(rooted == true && policyEnabled == true)
        }
    }

    /** Deletes a policy store entry. */
    fun deletePolicy(storeId: String) {
        // Removal runs asynchronously and does not recompute policyEnabled.
        scope.launch { policyStore.remove(storeId) }
    }

    /** Creates the blocking dialog whose button closes the app. */
    fun createBlockingDialog(activity: Activity): DialogInfo {
        val errorTitle = activity.getString(R.string.root_detected_policy_enabled_dialog_title)
        val errorMessage = activity.getString(R.string.root_detected_policy_enabled_dialog_message)
        val buttonText = activity.getString(R.string.root_detected_policy_enabled_dialog_ok_button_text)
        return DialogInfo(
                errorTitle,
                errorMessage,
                buttonText,
                null,
                { PlatformUtils.exitApp(activity) },
                {},
                false,
        )
    }

    /** Redirects to the rooted device screen. */
    fun redirectIfRooted(activity: Activity) {
        // Activity is already the rooted device screen
        if (activity is RootedDeviceActivity)
            return
        // Check if the device is rooted and if the policy is enabled.
        when (val state = rootState.value) {
            // Redirect to RootedDeviceActivity.
            is ResourceState.Empty -> {}
            is ResourceState.Success -> {
                if (state.data != true)
                    return
            }
            else -> return
        }
        // Launched from the activity being created, so RootedDeviceActivity opens on top of it.
        val intent = Intent(activity, RootedDeviceActivity::class.java)
        activity.startActivity(intent)
    }

    /** Saves a policy value in the store. */
    fun savePolicy(storeId: String, value: String, source: String) {
        scope.launch {
            // Saving "false" in any case enables the policy at once, without rereading the store.
            // Other values never disable it here.
            if (value.equals("false", ignoreCase = true))
                setPolicyEnabled(true)
            sendPolicyAnalytics(source, value)
            // The write happens after the in-memory state and analytics updates, inside the same
            // coroutine.
            policyStore.putEncryptedString(storeId, value)
        }
    }

    /** Displays the blocking dialog. */
    fun showBlockingDialog(activity: Activity) {
        AppLogger.logInfoFeature("RootDetector", "RootDetection", "Showing a blocking dialog as device is rooted and policy is enabled.")
        AnalyticsTracker.getInstance().trackEvent("Blocked_Jail_Broken_Device", "true")
        ProtectionHelper.showDialog(activity, createBlockingDialog(activity))
    }
}
