package com.pelvaro.common.uihdx.util

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.util.Rational
import android.view.View
import android.widget.ImageView
import app.analytics.AnalyticsTracker

/**
 * Picture-in-picture for the screens that can shrink to a PiP window: each screen hands out its
 * views and enters PiP; the companion keeps, across the app's processes, whether the app (web
 * screens) or a session is in PiP, and asks before an action that would replace a PiP window.
 */
interface PipController {
    fun getPipView(): View
    fun getScreenshotView(): ImageView
    fun prepareForPip()
    fun setPipParams(params: PictureInPictureParams)
    fun setPipWidth(width: Int) {}
    val captureOffsetY: Int get() = 0
    fun enterPip(pictureInPictureParams: PictureInPictureParams) = setPipParams(pictureInPictureParams)
    fun release() {}

    /** Shrinks this screen into a PiP window, shaped like its PiP view. */
    fun hidePipView() {
        prepareForPip()
        val view = getPipView()
        val builder = PictureInPictureParams.Builder()
        if (view.width > 0 && view.height > 0) builder.setAspectRatio(Rational(view.width, view.height))
        enterPip(builder.build())
    }

    fun trackPipEvent(screen: String) = AnalyticsTracker.getInstance().trackEvent("PiP", "screen", screen)

    /** Whether the app's launcher task is still open beside this one. */
    fun hasLauncherTask(activityManager: ActivityManager): Boolean = launcherTask(activityManager) != null

    fun moveLauncherTaskToFront(activityManager: ActivityManager) {
        launcherTask(activityManager)?.moveToFront()
    }

    private fun launcherTask(activityManager: ActivityManager) = activityManager.appTasks.firstOrNull {
        it.taskInfo.baseIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
    }

    /** What to run once the user confirms; onCancel when the prompt is dismissed. */
    abstract class PipCallback {
        abstract fun onConfirm()
        open fun onCancel() {}
    }

    companion object INSTANCE {
        private const val PREFERENCES = "pipState"
        private const val APP_IN_PIP = "appInPip"
        private const val SESSION_IN_PIP = "sessionInPip"

        private fun preferences(context: Context) =
            context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_MULTI_PROCESS)

        @JvmStatic
        fun setAppInPipMode(context: Context, inPip: Boolean) {
            preferences(context).edit().putBoolean(APP_IN_PIP, inPip).apply()
        }

        @JvmStatic
        fun setPipActive(context: Context, active: Boolean) {
            preferences(context).edit().putBoolean(SESSION_IN_PIP, active).apply()
        }

        @JvmStatic
        fun isAnyAppInPipMode(context: Context): Boolean {
            val preferences = preferences(context)
            return preferences.getBoolean(APP_IN_PIP, false) || preferences.getBoolean(SESSION_IN_PIP, false)
        }

        @JvmStatic
        fun isPipSupported(context: Context): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

        /** Whether the user allows this app to use picture-in-picture (system settings). */
        @JvmStatic
        fun checkPipPermission(context: Context): Boolean {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
        }

        @JvmStatic
        fun isPipAvailable(context: Context): Boolean = isPipSupported(context) && checkPipPermission(context)

        /**
         * Runs the callback at once, unless confirm is set and a PiP window is open: then the
         * message is shown first, and the callback runs only if the user confirms.
         */
        @JvmStatic
        fun confirmAndRun(context: Context, message: String, confirm: Boolean, callback: PipCallback) {
            if (!confirm || !isAnyAppInPipMode(context)) {
                callback.onConfirm()
                return
            }
            AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> callback.onConfirm() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback.onCancel() }
                .setOnCancelListener { callback.onCancel() }
                .show()
        }
    }
}
