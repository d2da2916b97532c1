/*
 * Tablet variant of the same screen as a plain dialog: it inflates the tablet layout, styles the
 * dialog window and gives the view to a CalraNiaController. Listener calls are forwarded to the
 * controller through null-safe calls. The controller is created in onCreateView and has cleanup
 * called in onDestroyView.
 */
package com.pelvaro.client.Receiver.calraNia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.calrania.CalraNiaListener
import inspectcontroller.CalraNiaController
import app.resources.DrawableIds2
import app.resources.LayoutIds

class CalraNiaTabletView : DialogFragment(), CalraNiaListener {

    private var controller: CalraNiaController? = null
    private val logTag = "CalraNiaTabletView"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.calraNiaTablet, container, false)

        // The dialog normally exists by this point, because DialogFragment creates it before
        // onCreateView. The safe calls skip this styling if it does not.
        dialog?.window?.setBackgroundDrawableResource(DrawableIds2.dialogBackground)
        dialog?.setCanceledOnTouchOutside(false)

        val context = requireContext()
        controller = CalraNiaController(
            rootView = view,
            context = context,
            onRequestDismiss = { dismiss() }
        )

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        controller?.cleanup()
    }

    override fun updateStatus(status: String) {
        controller?.updateStatus(status)
    }

    override fun dismissInspectUi() {
        // Unlike the status update, this hands the controller the fragment's possibly null dialog
        // instead of calling dismiss() directly.
        controller?.dismissDialogSafe(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Together with the outside-touch setting above, this leaves dismiss calls as the only way
        // the dialog closes.
        isCancelable = false
        controller?.setBypassActionVisible(true)
    }
}
