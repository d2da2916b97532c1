/*
 * Lifecycle callbacks that forward only activity start and stop events to ActivityMonitor; every
 * other callback is empty.
 */
package app.guard

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {
        // The activity is recorded as current before onStarted runs, so onStarted can already read
        // it.
        ActivityMonitor.currentActivity = activity
        ActivityMonitor.onStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        ActivityMonitor.onStopped(activity)
    }
}
