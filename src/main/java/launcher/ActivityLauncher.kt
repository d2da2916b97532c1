/*
 * Starts activities from any context. Every overload ends in launch(context, intent), which adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity. The other names are aliases of the
 * three launch forms.
 */
package launcher

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Starts the app's screens; an intent started from a context that is no activity opens a new task.
 */
object ActivityLauncher {
    @JvmStatic
    fun launch(context: Context, intent: Intent) {
        // Android requires the new-task flag when an activity is started from a context that is
        // not an activity.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JvmStatic
    fun launch(context: Context, activityClass: Class<*>) = launch(context, Intent(context, activityClass))

    /** Starts the intent, with its extras, on the given screen. */
    @JvmStatic
    fun launch(context: Context, activityClass: Class<*>, intent: Intent) = launch(context, intent.setClass(context, activityClass))

    /**
     * Like each alias below, this passes straight to a launch overload. Because setClass changes
     * the caller's intent, that intent keeps the new component afterwards.
     */
    @JvmStatic
    fun launchWithClass(context: Context, activityClass: Class<*>, intent: Intent) = launch(context, activityClass, intent)

    @JvmStatic
    fun launchActivity(context: Context, activityClass: Class<*>) = launch(context, activityClass)

    @JvmStatic
    fun start(context: Context, intent: Intent) = launch(context, intent)

    @JvmStatic
    fun start(context: Context, activityClass: Class<*>) = launch(context, activityClass)

    @JvmStatic
    fun startClass(context: Context, activityClass: Class<*>) = launch(context, activityClass)

    @JvmStatic
    fun startActivity(context: Context, intent: Intent) = launch(context, intent)

    @JvmStatic
    fun startActivityOf(context: Context, activityClass: Class<*>) = launch(context, activityClass)

    @JvmStatic
    fun startActivityWithExtras(context: Context, activityClass: Class<*>, intent: Intent) = launch(context, activityClass, intent)

    @JvmStatic
    fun startIntent(context: Context, intent: Intent) = launch(context, intent)
}
