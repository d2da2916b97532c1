/*
 * Shows a non-cancelable, fully expanded bottom sheet whose inflated layout is driven by a
 * CalraNiaController, and forwards the CalraNiaListener calls (status text, dismissal) to that
 * controller. The controller is built in onCreateView with a callback that dismisses this
 * fragment, and cleanup is called on it in onDestroyView. The sheet behavior is applied in onStart
 * and again after each configuration change, so that rotation leaves the sheet expanded and fixed.
 */
package com.pelvaro.client.Receiver.calraNia.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelvaro.util.LogFacade
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.calrania.CalraNiaListener
import inspectcontroller.CalraNiaController
import app.res.ViewIds
import app.resources.LayoutIds

class CalraNiaPhoneView : BottomSheetDialogFragment(), CalraNiaListener {

    /**
     * Null until onCreateView runs, and every use goes through a safe call, so listener calls that
     * arrive before then do nothing.
     */
    private var controller: CalraNiaController? = null
    private val logTag = "CalraNiaPhoneView"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.calraNiaPhone, container, false)

        val context = requireContext()
        // The onRequestDismiss lambda is how the controller closes this fragment.
        controller = CalraNiaController(
            rootView = view,
            context = context,
            onRequestDismiss = { dismiss() }
        )

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The controller reference is not cleared afterwards, so later listener calls still reach
        // the cleaned-up controller.
        controller?.cleanup()
    }

    override fun updateStatus(status: String) {
        controller?.updateStatus(status)
    }

    override fun dismissInspectUi() {
        LogFacade.logger.logError(logTag, "Dismissing Inspect Connection UI from Controller")
        // dialog is nullable here, so the controller receives null if the fragment has no dialog.
        controller?.dismissDialogSafe(dialog)
    }

    override fun onStart() {
        super.onStart()
        // The sheet container lives inside the dialog, so it is looked up once the dialog is being
        // shown; if it is not found, the safe call skips configuration.
        configureBottomSheet()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and outside taps no longer close the sheet, so it closes only through
        // dismiss calls such as the controller's callback.
        isCancelable = false
        controller?.setBypassActionVisible(true)
    }

    // Makes the sheet container transparent and applies the sheet behavior settings
    private fun configureBottomSheet() {
        dialog?.findViewById<View>(ViewIds.bottomSheet)?.apply {
            setBackgroundResource(android.R.color.transparent)
            val behavior = BottomSheetBehavior.from(this)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = false
            // Hiding or opening skips the collapsed middle state, and with dragging off the user
            // cannot pull the sheet down.
            behavior.skipCollapsed = true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configureBottomSheet()
    }
}
