/*
 * Activity that, on creation, shows the shared inspect-connection component over itself when the
 * feature is enabled, and otherwise finishes at once. While the dialog is up, the app name is
 * "DirectLaunch" and a dismiss listener finishes this activity. onDestroy clears that listener and
 * sets the name back to "WorkspaceApp".
 */
package com.pelvaro.client.Receiver.calraNia.ui

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import resources.ResourceIds
import app.ui3.CalraNiaCallbacks
import app.ui3.CalraNiaReceiverController
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper
import com.pelvaro.client.Receiver.calraNia.NoOpConnectionInspector
import com.pelvaro.client.Receiver.calraNia.SharedComponentHolder
import com.pelvaro.client.Receiver.ui.activities.BaseActivity
import com.pelvaro.client.Receiver.util.AppLogger

/**
 * Activity responsible for hosting all inspect connection dialogs related to Hybrid Launch.
 */
class InspectConnectHybridLaunchActivity : BaseActivity() {
    private val tag = "InspectConnectHybridLaunchActivity"
    /**
     * Shows the inspect connection dialog on top of callingActivity,
     * or finishes this activity when inspect connection is not enabled.
     */
    fun showInspectDialog(callingActivity: Activity) {
        AppLogger.verbose(tag,"showInspectDialog")

        // The component is shown through supportFragmentManager, so a calling activity that is not
        // a FragmentActivity takes the else branch and this activity finishes.
        if (CalraNiaHelper.isCalraNiaEnabled() && callingActivity is FragmentActivity) {
            CalraNiaHelper.setAppName("DirectLaunch")
            val componentHolder: SharedComponentHolder = SharedComponentHolder.acquire()
            val iReceiverComponent: CalraNiaReceiverController? =
                componentHolder.getComponent()

            // A null component means no dialog is shown, but the dismiss listener is still
            // registered.
            if (iReceiverComponent != null) {
                iReceiverComponent.show(callingActivity.supportFragmentManager)
            }

            // The inspect callback serves as the dismiss hook: when the shared view calls it, this
            // activity finishes.
            val connectionInspector = object : NoOpConnectionInspector() {
                override fun inspect() {
                    finish()
                }
            }
            CalraNiaUICommonView.setDismissListener(connectionInspector)

            // Looks up the component again; the launch status text is sent only when one exists.
            val calraNiaUI: CalraNiaReceiverController? =
                SharedComponentHolder.acquire().getComponent()
            if (calraNiaUI != null) {
                calraNiaUI.onLaunchStatus(getString(ResourceIds.calraNiaText))
            }
        } else {
            AppLogger.verbose(tag,"Inspect Connection is not enabled. Finishing activity.")
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes itself, so the dialog is hosted by this activity's own fragment manager.
        showInspectDialog(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.verbose(tag,"onDestroy called")
        // Clearing the listener stops the shared view from holding the anonymous inspector, which
        // references this destroyed activity.
        CalraNiaUICommonView.setDismissListener(null)
        CalraNiaHelper.setAppName("WorkspaceApp")
    }
}
