/*
 * Re-runs the keyboard trust check when an input-method-changed intent arrives with an Activity as
 * context. Any other action or context is ignored.
 */
package app.guard

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class InputMethodChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_INPUT_METHOD_CHANGED == intent.action && context is Activity) {
            AntiKeyLoggingHandler.updateKeyboardProtection(context)
        }
    }
}
