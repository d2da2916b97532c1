/*
 * Shows a snackbar pointing to the soft keyboard setting, with an action that opens the
 * preferences screen. The callback writes "SoftKeyboardSnackBarShown" to the session's soft
 * keyboard preferences on any dismissal, including the timed one. showSoftKeyboardSnackbar checks
 * that key first, so after one dismissal the snackbar no longer appears.
 */
package com.pelvaro.hdx.client.util

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.multiprocess.MultiprocessSharedPreferences
import resources.DimenIds
import app.resources.DrawableIds2
import app.resources.ResourceIds
import resources.ViewIds
import uiresources.LibraryViewIds
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.common.uihdx.util.ReflectUtils
import com.pelvaro.hdx.client.capability.DeviceEdgeCase
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.session.SessionSettings
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

object SoftKeyboardSnackbar {

    /**
     * onShown only defers to the base class; onDismissed is the only override with an effect.
     */
    class SoftKeyboardSnackbarCallback(private val allowSoftKbPrefs: MultiprocessSharedPreferences) : BaseTransientBottomBar.BaseCallback<Snackbar>() {
        override fun onDismissed(snackbar: Snackbar?, i: Int) {
            allowSoftKbPrefs.putBoolean("SoftKeyboardSnackBarShown", true)
            super.onDismissed(snackbar, i)
        }

        override fun onShown(snackbar: Snackbar?) {
            super.onShown(snackbar)
        }
    }

    fun createCallback(allowSoftKbPrefs: MultiprocessSharedPreferences) : BaseTransientBottomBar.BaseCallback<Snackbar>{
        return SoftKeyboardSnackbarCallback(allowSoftKbPrefs)
    }

    fun openPreferences(activity: ReceiverViewActivity, sessionInfo: SessionSettings){
        // The preferences activity is looked up by class name, and if it cannot be found the
        // action does nothing. Otherwise it is launched through ActivityForResultInterface with
        // request code 6000 and the session settings.
        val preferencesActivity = ReflectUtils.findClassOrNull("com.pelvaro.client.Receiver.ui.activities.PreferencesActivity")
        if (preferencesActivity != null) {
            val intent = Intent(activity, preferencesActivity)
            intent.putExtra("launchedFromSessionSnackBar", true)
            ActivityForResultInterface.launchForResult(intent, 6000, sessionInfo)
        }
    }

    fun showSoftKeyboardSnackbar(activity: ReceiverViewActivity, sessionInfo: SessionSettings) {
        val allowSoftKbPrefs = activity.getSessionUiController().softKeyboardSetting
        // Also skipped when isSemDesktopMode is true for the current configuration or the
        // DeviceEdgeCase check matches the activity.
        if (!allowSoftKbPrefs.getBoolean("SoftKeyboardSnackBarShown", false)
            && !PlatformUtils.isSemDesktopMode(activity.resources.configuration)
            && !DeviceEdgeCase.isZebraWorkstation(activity)
        ) {
            // The !! on the anchor view throws if the activity's layout lacks it;
            // LENGTH_INDEFINITE leaves dismissal to the action or the timed dismiss below.
            val snackbar = Snackbar.make(activity.findViewById<View>(ViewIds.snackbarAnchor)!!, activity.getString(ResourceIds.softKeyboardSnackbarMessage), Snackbar.LENGTH_INDEFINITE).setAction(ResourceIds.softKeyboardSnackbarAction) {
                openPreferences(activity, sessionInfo)

            }
            val snackbarCallBack = snackbar.addCallback(createCallback(allowSoftKbPrefs)) as Snackbar
            val snackbarPadding = snackbarCallBack.view.resources.getDimensionPixelSize(DimenIds.snackbarPadding)
            snackbarCallBack.view.setPadding(snackbarPadding, snackbarPadding, snackbarPadding, snackbarPadding)
            snackbarCallBack.view.background = ResourcesCompat.getDrawable(activity.resources, DrawableIds2.snackbarBackground, null)
            snackbarCallBack.setGestureInsetBottomIgnored(true)
            // Lets a long message wrap over several lines instead of being cut to one.
            snackbarCallBack.view.findViewById<TextView>(LibraryViewIds.snackbarText)!!.isSingleLine = false
            activity.handler.post {
                snackbarCallBack.show()
            }
            // Ends the indefinite snackbar after 8000 ms; this dismissal also reaches onDismissed
            // and sets the shown flag.
            activity.handler.postDelayed({
                snackbarCallBack.dismiss()
            }, 8000L)
        }
    }
}
