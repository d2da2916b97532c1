package com.pelvaro.hdx.client.gui

import android.app.Activity
import com.pelvaro.hdx.client.util.LifecycleHelper

/**
 * The session activities of this process: kept in LifecycleHelper's weak set.
 */
class SessionActivityRegistry {
    companion object {
        fun register(activity: Activity) {
            LifecycleHelper.register(activity)
        }
    }
}
