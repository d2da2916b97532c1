package app.ui3

import androidx.fragment.app.FragmentManager

/**
 * The inspect-connection dialog shown while a session launches: shown on a fragment manager, told
 * the launch status, and dismissed.
 */
interface CalraNiaView {
    fun show(fragmentManager: FragmentManager)

    fun updateStatus(status: String)

    fun dismiss()

    fun isShowing(): Boolean
}
