/*
 * Decides whether the current default keyboard is trusted. When it is not, this sets
 * FLAG_ALT_FOCUSABLE_IM on the activity window and offers a dialog naming the enabled acceptable
 * keyboards. antiKeyLoggingEnabled is the shared state: a trusted keyboard or removeProtection
 * resets it to false and clears the flag, while a true value suppresses the dialog.
 * applyProtection runs the check directly and then again through the receiver, so each call checks
 * twice.
 */
package app.guard

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.WindowManager
import com.pelvaro.appprotection.DisableSoftKeyboardAction
import com.pelvaro.appprotection.OpenInputMethodSettingsAction
import themes.ThemeStyleIds.themeStyleFive
import themes.ThemeStyleIds.themeStyleFour
import themes.ThemeStyleIds.themeStyleSeven
import themes.ThemeStyleIds.themeStyleSix
import themes.ThemeStyleIds.themeStyleThree

object AntiKeyLoggingHandler : NetworkBlocker{
    /**
     * Private instance that applyProtection invokes directly with a built intent.
     */
    private val receiver: InputMethodChangeReceiver = InputMethodChangeReceiver()
    var antiKeyLoggingEnabled = false

    /**
     * Updates keyboard protections based on the current input method.
     */
    fun updateKeyboardProtection(activity: Activity) {
        // Null when the secure setting is unset; a null package falls into the untrusted branch.
        val defaultKeyboard = KeyboardUtils.getDefaultKeyboardPackage(activity)

        if (defaultKeyboard != null && KeyboardUtils.isTrustedKeyboard(activity, defaultKeyboard)) {
            ProtectionHelper.dismissDialog(activity)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            antiKeyLoggingEnabled = false
        } else {
            // Passing the flag as both value and mask turns it on without changing other window
            // flags.
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            // DisableSoftKeyboardAction sets this flag once the user chose to go on without the
            // soft keyboard; the dialog is not shown again then.
            if (!antiKeyLoggingEnabled) {
                val enabledKeyboardNames = KeyboardUtils.getEnabledKeyboardNames(activity)
                // Example: if no enabled keyboard qualifies, the name string is empty, so the
                // message uses themeStyleThree. The positive button and its action are null,
                // leaving only the DisableSoftKeyboardAction button.
                val hasEnabledKeyboards = enabledKeyboardNames.isNotEmpty()
                ProtectionHelper.showDialog(
                    activity,
                    DialogInfo(
                        title = activity.getString(themeStyleSeven),
                        message = if (hasEnabledKeyboards) activity.getString(
                            themeStyleFour,
                            enabledKeyboardNames
                        ) else activity.getString(themeStyleThree),
                        positiveBtnText = if (hasEnabledKeyboards) activity.getString(themeStyleSix) else null,
                        negativeBtnText = activity.getString(themeStyleFive),
                        positiveBtnClickListener = if (hasEnabledKeyboards) OpenInputMethodSettingsAction(
                            activity
                        ) else null,
                        negativeBtnClickListener = DisableSoftKeyboardAction
                    )
                )
            }
        }
    }

    fun isAntiKeyLoggingActive() : Boolean{
        return antiKeyLoggingEnabled
    }

    override fun removeProtection(activity: Activity) {
        ProtectionHelper.dismissDialog(activity)
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        // Resetting the state means a later untrusted check shows the dialog again.
        antiKeyLoggingEnabled = false
    }

    override fun applyProtection(activity: Activity) {
        Log.i("AntiKeyLoggingHandler", "Keylogging protection applied")
        updateKeyboardProtection(activity)
        // The intent carries the action the receiver checks and the activity is the context, so
        // updateKeyboardProtection runs a second time.
        receiver.onReceive(activity, Intent(Intent.ACTION_INPUT_METHOD_CHANGED))
    }
}
