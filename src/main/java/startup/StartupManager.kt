package startup

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The activity that the app's start led to, held weakly so that it can still be collected.
 */
object StartupManager {
    private var activity: WeakReference<Activity>? = null

    fun register(activity: Activity) {
        this.activity = WeakReference(activity)
    }
}
