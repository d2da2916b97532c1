/*
 * Creates one dialog fragment for the CalraNia receiver UI and forwards visibility, launch status,
 * retry, error and dismiss calls to it through CalraNiaCallbacks. show must run first because it
 * is the only place that assigns the fragment. Until then, every forwarding call logs and does
 * nothing. On edge devices the fragment is a dialog view, and otherwise it is a bottom sheet. Each
 * forwarding call casts the fragment to CalraNiaCallbacks, so both view types must implement that
 * interface or the cast throws.
 */
package app.ui3

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper
import com.pelvaro.client.Receiver.calraNia.ui.CalraNiaBottomSheetView
import com.pelvaro.client.Receiver.calraNia.ui.CalraNiaDialogView
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.errormapper.ICtxErrorDetails

class CalraNiaReceiverControllerImpl : CalraNiaReceiverController {

    private val logTag = "CalraNiaReceiverControllerImpl"
    /**
     * Set only by show and never cleared, so after a dismiss it still refers to the last fragment
     * created.
     */
    private lateinit var fragment: Fragment

    private val dialogViewTag= "CalraNiaDialogView"

    private val bottomSheetTag = "CalraNiaBottomSheetView"

    override fun setVisible(visible: Boolean) {
        if(isFragmentAttached()) {
            (fragment as CalraNiaCallbacks).onVisibilityChanged(visible)
        }

    }

    /**
     * Only builds the fragment and does not store or show it, so callers that need forwarding must
     * go through show.
     */
    fun createFragment(): DialogFragment {
        val fragment: DialogFragment = if (CalraNiaHelper.isEdgeDevice()) {
            AppLogger.error(logTag, "Creating DialogView for Tablet/Dex/Multi-window mode.")
            CalraNiaDialogView()
        } else {
            AppLogger.error(logTag, "Creating BottomSheetView for Phone mode.")
            CalraNiaBottomSheetView()
        }
        return fragment
    }

    fun isFragmentAttached (): Boolean {
        // This reports only whether show has assigned the field; it does not check the fragment's
        // own lifecycle state.
        val isFragment = ::fragment.isInitialized
        if(!isFragment) {
            AppLogger.error(logTag, "Fragment is not initialized.")
        }
        return isFragment
    }

    override fun dismiss() {
        if(isFragmentAttached()) {
            (fragment as CalraNiaCallbacks).dismissDialog()
        }

    }

    override fun show(fragmentManager: FragmentManager) {
        val dialogViewFragment = fragmentManager.findFragmentByTag(dialogViewTag)
        val bottomSheetViewFragment = fragmentManager.findFragmentByTag(bottomSheetTag)

        // Both tags are checked, so a second show does nothing while either kind of fragment is
        // still registered with this manager.
        if(dialogViewFragment == null && bottomSheetViewFragment == null) {
            fragment = createFragment()
            // The tag follows the created type, which lets later calls find the fragment under one
            // of the two tags checked above.
            val tag = if(fragment is CalraNiaDialogView) dialogViewTag else bottomSheetTag
            (fragment as DialogFragment).show(fragmentManager, tag)
        } else {
            AppLogger.error(logTag, "CalraNia UI already shown, skipping.")
        }
    }

    override fun onLaunchStatus(launchStatus: String) {
        if(isFragmentAttached()) {
            (fragment as CalraNiaCallbacks).showStatus(launchStatus)
        }
    }

    override fun onRetry() {
        if(isFragmentAttached()) {
            (fragment as CalraNiaCallbacks).resetView()
        }
    }

    override fun showError(details: ICtxErrorDetails?) {
        if(isFragmentAttached()) {
            (fragment as CalraNiaCallbacks).showError(details)
        }
    }
}
