package com.pelvaro.hdx.client.gui

import android.app.Activity
import java.util.Collections
import java.util.WeakHashMap

/**
 * The session activities of this process, held weakly so that a destroyed activity drops out.
 */
class SessionActivityRegistry {
    companion object {
        private val activities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

        fun register(activity: Activity) {
            synchronized(activities) {
                activities.add(activity)
            }
        }
    }
}
