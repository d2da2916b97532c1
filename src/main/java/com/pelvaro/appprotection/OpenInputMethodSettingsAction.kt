/*
 * When invoked, opens the system input-method settings screen from the given activity.
 */
package com.pelvaro.appprotection

import android.app.Activity
import android.content.Intent

class OpenInputMethodSettingsAction(val activity: Activity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent("android.settings.INPUT_METHOD_SETTINGS"))
    }
}
