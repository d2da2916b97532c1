/*
 * Gates an inactivity timeout behind a feature flag and a configured timeout value. It also shows
 * a biometric or device-credential prompt, and two dialogs whose buttons act on
 * ReceiverViewActivity. All state lives in the companion object: the timeout, which is assigned
 * from outside, and the most recently built prompt. isTimeoutFeatureEnabled is the shared gate
 * that both isBiometricAvailable and sendResetTimeoutBroadcast check first.
 */
package com.pelvaro.hdx.client.util

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.resources.ResourceIds
import app.multiprocess.MultiprocessSharedPreferences
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.util.LogFacade
import audio.FeatureFlags
import java.util.Date

class BiometricAuthHelper {
    companion object Actions {
        private val logTag: String = "BiometricAuthHdx"

        @JvmField
        var inactivityTimeoutSeconds: Long = -1

        /**
         * Holds the prompt from the latest showBiometricPrompt call so cancelPrompt can cancel it;
         * until a prompt has been shown it is null and cancelPrompt does nothing.
         */
        private var prompt: BiometricPrompt? = null


        fun isBiometricAvailable(context: Context): Boolean {
            // True only when the timeout gate passes and BiometricManager reports that a weak
            // biometric or the device credential can authenticate right now.
            return isTimeoutFeatureEnabled(context) && BiometricManager.from(context)
                .canAuthenticate(BIOMETRIC_WEAK or DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
        }

        fun isTimeoutFeatureEnabled(context: Context): Boolean {

            val biometricTimeoutFlag: Boolean = FeatureFlags.getInstance()
                .IsFeatureEnabled(context.getString(ResourceIds.biometricTimeoutFeature), true)

            // The timeout must lie strictly between 0 and 86400 seconds, so 0, -1 and 86400 all
            // keep the feature off even when the flag is on.
            return biometricTimeoutFlag && inactivityTimeoutSeconds > 0 && inactivityTimeoutSeconds < 86400
        }

        fun cancelPrompt() {
            prompt?.cancelAuthentication()
        }

        /**
         * Sends a broadcast with the remaining inactivity timeout in seconds.
         */
        fun sendResetTimeoutBroadcast(context: Context) {
            if (isTimeoutFeatureEnabled(context)) {
                LogFacade.e(logTag, "Send broadcast with new inactivity timeout")
                val intent = Intent("resetTimeoutBroadcastAction")
                val preferences: MultiprocessSharedPreferences = MultiprocessPreferenceHelper.getPreferences(context, "HDX")
                // Reads the same "timestamp" key in the "HDX" multiprocess preferences that
                // TimeoutController writes, so both measure elapsed time from one shared point.
                val lastTimestampMillis = preferences.getLong("timestamp", 0)
                val secondsSinceLastTimestamp = (Date().time - lastTimestampMillis) / 1000
                // Sends the timeout minus the whole seconds since the stored timestamp: with a 900
                // s timeout and a timestamp 300 s old the extra is 600. It turns negative once the
                // timeout has passed, and a missing timestamp reads as 0.
                intent.putExtra("timeout", inactivityTimeoutSeconds - secondsSinceLastTimestamp)
                context.sendBroadcast(intent)
            }
        }

        fun showBiometricPrompt(
            activity: FragmentActivity,
            callback: BiometricPrompt.AuthenticationCallback,
        ) {

            // The main executor makes the callback's methods run on the main thread.
            val executor = ContextCompat.getMainExecutor(activity)
            prompt = BiometricPrompt(activity, executor, callback)

            val promptInfo =
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(ResourceIds.biometricPromptHeading))
                    .setSubtitle(activity.getString(ResourceIds.biometricPromptText))
                    .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                    .build()

            // Accepts a strong biometric or the device credential; the result reaches the caller
            // only through the passed callback.
            prompt!!.authenticate(promptInfo)
        }

        fun showTimeoutDialog(context: ReceiverViewActivity) {
            val builder = AlertDialog.Builder(context)
            // Not cancelable, so the dialog closes only through its single button, which calls
            // signOutStore on the activity.
            builder.setMessage(context.getString(ResourceIds.timeoutDialogText))
                .setCancelable(false)
                .setPositiveButton(context.getString(ResourceIds.timeoutDialogButton)) { _, _ ->
                    context.signOutStore()
                }
            builder.setTitle(context.getString(ResourceIds.timeoutDialogHeading))
            val dialog = builder.create()
            dialog.show()
        }

        fun showTimeoutExpiredDialog(context: ReceiverViewActivity) {
            val builder = AlertDialog.Builder(context)
            // Also not cancelable; its only button resets the activity's toolbarAutoHider and does
            // nothing else.
            builder.setMessage(context.getString(ResourceIds.expiredDialogText))
                .setCancelable(false)
                .setPositiveButton(context.getString(ResourceIds.expiredDialogButton)) { _, _ ->
                    context.toolbarAutoHider.reset()
                }
            builder.setTitle(context.getString(ResourceIds.expiredDialogHeading))
            val dialog = builder.create()
            dialog.show()
        }
    }
}
