/*
 * A process-wide singleton that shows, updates and dismisses one status dialog, picking the tablet
 * or phone fragment by whether the session context is a tablet. It finds that dialog again by a
 * tag chosen by the same test. show stores the FragmentManager that dismiss, updateStatus and
 * isShowing later search, so before show runs they do nothing or report false. Status text and
 * dismissal reach the fragment only when it implements CalraNiaListener.
 */
package app.calrania

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.ui3.CalraNiaView
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.client.Receiver.calraNia.ui.CalraNiaPhoneView
import com.pelvaro.client.Receiver.calraNia.ui.CalraNiaTabletView

class CalraNiaDialogHelper : CalraNiaView {

    private var fragmentManager: FragmentManager? = null

    companion object {
        private val tabletViewName: String = "CalraNiaTabletView"
        private val phoneViewName: String = "CalraNiaPhoneView"
        private val instance = CalraNiaDialogHelper()

        @JvmStatic
        fun getInstance(): CalraNiaDialogHelper = instance
    }

    /**
     * This runs the same tablet test as getViewName, so the fragment type always matches the tag
     * it is shown under and later looked up by.
     */
    private fun createDialogFragment(): DialogFragment = if (PlatformUtils.isTablet(SessionManager.getInstance().context)) CalraNiaTabletView() else CalraNiaPhoneView()
    private fun getViewName() = if (PlatformUtils.isTablet(SessionManager.getInstance().context)) tabletViewName else phoneViewName

    override fun dismiss() {
        // Does nothing before show has been called or when the fragment does not implement
        // CalraNiaListener.
        fragmentManager?.findFragmentByTag(getViewName())?.let { fragment ->
            if (fragment is CalraNiaListener) {
                fragment.dismissInspectUi()
            }
        }
    }

    override fun show(fragmentManager: FragmentManager) {
        // The manager is kept even when showing is skipped below, so later lookups still search
        // it.
        this.fragmentManager = fragmentManager
        // Committing a dialog after onSaveInstanceState throws IllegalStateException, so the
        // dialog is simply not shown.
        if (fragmentManager.isStateSaved) {
            return
        }
        getViewName().let { tag ->
            val fragment: Fragment? = fragmentManager.findFragmentByTag(tag)
            val dialog = fragment as? DialogFragment
            // This avoids stacking a second copy while one is attached; a tagged fragment that is
            // not a DialogFragment or not added gets a new dialog.
            if (dialog == null || !dialog.isAdded) {
                createDialogFragment().show(fragmentManager, tag)
            }
        }
    }

    override fun updateStatus(status: String) {
        fragmentManager?.findFragmentByTag(getViewName())?.let { fragment ->
            if (fragment is CalraNiaListener) {
                fragment.updateStatus(status)
            }
        }
    }

    fun isVisible(): Boolean = isShowing()

    override fun isShowing(): Boolean {
        fragmentManager?.let { fm ->
            val fragment = fm.findFragmentByTag(getViewName())
            val dialog = fragment as? DialogFragment
            // This is true only when a DialogFragment has the tag and its Dialog exists and is
            // showing.
            return dialog?.dialog?.isShowing ?: false
        }
        return false
    }
}
