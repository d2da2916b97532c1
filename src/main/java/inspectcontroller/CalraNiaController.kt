package inspectcontroller

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.resources2.ViewIds

/**
 * Drives the inspect-connection sheet or dialog inflated at rootView: shows the launch status, and
 * offers the bypass action, which closes the inspection while the launch goes on.
 */
class CalraNiaController(
    rootView: View,
    context: Context,
    private val onRequestDismiss: () -> Unit,
) {
    private var statusText: TextView? = rootView.findViewById(ViewIds.statusText)
    private var actionButton: Button? =
        rootView.findViewById<Button>(ViewIds.actionButton)?.apply {
            setOnClickListener { onRequestDismiss() }
        }

    fun updateStatus(status: String) {
        statusText?.text = status
    }

    fun setBypassActionVisible(visible: Boolean) {
        actionButton?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Only a dialog that is showing is closed.
     */
    fun dismissDialogSafe(dialog: Dialog?) {
        if (dialog != null && dialog.isShowing) {
            onRequestDismiss()
        }
    }

    fun cleanup() {
        statusText = null
        actionButton = null
    }
}
