/*
 * Supports an app lock that uses biometrics or the device credential: availability checks, a
 * locked flag persisted in SharedPreferences, the system prompt and two modal dialogs. All members
 * live in the companion and share two pieces of state, the last prompt created, which cancelPrompt
 * cancels, and the public lastAuthTime, which isUnlockWindowValid reads. showLockDialog first
 * persists the locked flag and its button calls startBiometricAuth on the activity, while
 * showEnableDialog's button signs out of all stores. The caller's AuthenticationCallback receives
 * the prompt's outcome.
 */
package com.pelvaro.client.Receiver.ui.utils

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.pelvaro.client.Receiver.ui.activities.BaseActivity
import com.pelvaro.client.Receiver.util.AppLogger
import flags.FeatureFlags
import resources.R

class BiometricHelper {
    companion object BiometricHelperCompanion {
        /**
         * Null until the first showBiometricPrompt call, so cancelPrompt does nothing before then;
         * each new prompt replaces the previous one.
         */
        private var prompt: BiometricPrompt? = null
        @JvmField
        var lastAuthTime: Long = -1
        /**
         * Both conditions must hold: the unlock-window check and the device reporting that weak
         * biometrics or the device credential can authenticate right now.
         */
        fun isBiometricAvailable(context: Context, disclaimerMsg: String?): Boolean {
            return isUnlockWindowValid(disclaimerMsg) && BiometricManager.from(context)
                .canAuthenticate(BIOMETRIC_WEAK or DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
        }

        fun cancelPrompt() {
            prompt?.cancelAuthentication()
        }

        fun isAppLocked(context: Context): Boolean {
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences("CitrixAppData", Context.MODE_PRIVATE)
            // Reads false when the key has never been written.
            return sharedPreferences.getBoolean("biometricAuthIsAppLocked", false)
        }

        /**
         * True only when the feature flag is on and lastAuthTime lies strictly between 0 and
         * 86400, so the default -1 always yields false.
         */
        fun isUnlockWindowValid(disclaimerMsg: String?): Boolean {
            return (FeatureFlags.getInstance()
                .isFeatureEnabled(R.string.biometricAuthenticationEnabled, disclaimerMsg) &&
                    lastAuthTime > 0 && (lastAuthTime < 86400L))
        }

        fun setAppLocked(context: Context, isAppLocked: Boolean) {
            AppLogger.error("BiometricAuth", "Setting isAppLocked $isAppLocked")
            context.getSharedPreferences("CitrixAppData", Context.MODE_PRIVATE)
                .edit().putBoolean("biometricAuthIsAppLocked", isAppLocked).apply()
        }

        fun showBiometricPrompt(activity: FragmentActivity, authenticationCallback: BiometricPrompt.AuthenticationCallback) {
            AppLogger.error("BiometricAuth", "show biometric auth prompt")
            // The main executor makes the caller's authentication callbacks run on the UI thread.
            val executor = ContextCompat.getMainExecutor(activity)
            prompt = BiometricPrompt(
                activity,
                executor, authenticationCallback
            )
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.biometric_dialog_title))
                .setSubtitle(activity.getString(R.string.biometric_dialog_subtitle))
                .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                .build()
            prompt!!.authenticate(promptInfo)
        }

        /**
         * Not cancelable, so the only way out is OK, which signs out of all stores.
         */
        fun showEnableDialog(context: BaseActivity) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(context.getString(R.string.logged_out))
                .setCancelable(false)
                .setPositiveButton(
                    context.getString(R.string.ok)
                ) { dialog: DialogInterface?, which: Int ->
                    this.handleEnableClick(
                        context,
                        dialog,
                        which
                    )
                }
            builder.setTitle(context.getString(R.string.logged_out_title))
            builder.show()
        }

        fun showLockDialog(context: BaseActivity) {
            // The locked flag is persisted through the application context before the dialog
            // appears, so it is already set whether or not the user taps Dismiss.
            setAppLocked(context.getApplicationContext(), true)
            val builder = AlertDialog.Builder(context)
            builder.setMessage(context.getString(R.string.locked_out))
                .setCancelable(false)
                .setPositiveButton(
                    context.getString(R.string.dismiss)
                ) { dialog: DialogInterface?, which: Int ->
                    this.handleDismissClick(
                        context,
                        dialog,
                        which
                    )
                }
            builder.setTitle(context.getString(R.string.retry))
            builder.show()
        }

        /**
         * The dialog and button index are unused; the click only triggers the activity's sign-out.
         */
        private fun handleEnableClick(
            context: BaseActivity,
            dialogInterface: DialogInterface?,
            i: Int
        ) {
            context.signOutAllStores()
        }

        /**
         * Dismissing the lock dialog goes straight back into biometric authentication on the
         * activity.
         */
        private fun handleDismissClick(
            context: BaseActivity,
            dialogInterface: DialogInterface?,
            i: Int
        ) {
            context.startBiometricAuth()
        }
    }
}
