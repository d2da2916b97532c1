/*
 * When invoked as a no-argument callback, logs the user's choice and then sets
 * AntiKeyLoggingHandler's shared antiKeyLoggingEnabled flag to true.
 */
package com.pelvaro.appprotection

import app.guard.AntiKeyLoggingHandler
import android.util.Log

object DisableSoftKeyboardAction : () -> Unit {
    override fun invoke() {
        Log.i(
            "AntiKeyLoggingHandler",
            "Disabling soft keyboard as the user opted to continue without it."
        )
        AntiKeyLoggingHandler.antiKeyLoggingEnabled = true
    }
}
