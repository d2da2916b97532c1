/*
 * Shows a progress dialog over an activity while a seamless window is prepared. prepare builds and
 * posts the dialog only once and schedules a splash close after ten seconds. close dismisses the
 * dialog and finishes the activity.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection

import android.app.Activity
import android.app.ProgressDialog
import com.pelvaro.client.module.vd.twi.twiWindowManager.ITwiSplash
import com.pelvaro.hdx.client.gui.DialogManager

class SplashScreen(activity: Activity) : ITwiSplash {
    private var progressDialog: ProgressDialog? = null
    private val timeoutMillis: Long = 10 * 1000
    @JvmField
    var activity: Activity? = activity

    override fun prepare() {
        if (progressDialog != null) return
        progressDialog = DialogManager.createProgressDialog(activity)
        DialogManager.postShowProgress(progressDialog!!)
        DialogManager.postCloseSplash(timeoutMillis)
    }

    /**
     * A second call skips the dismissal, since the dialog is already null, but it still finishes
     * the activity.
     */
    override fun close() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
        activity?.finish()
    }
}
