/*
 * Hosts a dialog that cannot be cancelled by the user and passes its callback calls and view model
 * state to a CalraNiaUICommonView helper. The helper is built in onCreateView, bound in
 * onViewCreated and released in onDestroyView. Outside that window, every callback reaches it
 * through a null-safe call and does nothing. Two coroutines started in onViewCreated follow the
 * view lifecycle: one collects close-button visibility while STARTED, the other collects dismiss
 * events while RESUMED.
 */
package com.pelvaro.client.Receiver.calraNia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.pelvaro.client.Receiver.calraNia.CalraNiaErrorStateManager
import com.pelvaro.client.Receiver.calraNia.CalraNiaViewModel
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.errormapper.ICtxErrorDetails
import app.resources2.LayoutIds
import app.resources2.ShortcutIcons
import app.ui3.CalraNiaCallbacks
import kotlinx.coroutines.launch

class CalraNiaDialogView : DialogFragment(), CalraNiaCallbacks {

    private val viewModel: CalraNiaViewModel by viewModels()

    // Takes precedence over the lazily created view model when set
    private var viewModelOverride: CalraNiaViewModel? = null

    /**
     * Resolved on every access, so setting the override later redirects calls that come
     * afterwards.
     */
    private val currentViewModel: CalraNiaViewModel
        get() = viewModelOverride ?: viewModel

    var uiCommonView: CalraNiaUICommonView? = null
        private set
    private val logTag = "CalraNiaDialogView"

    /**
     * Showing cancels the pending close-button timer, and hiding starts it again.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            currentViewModel.cancelCloseButtonTimer()
        } else {
            currentViewModel.hideCloseButtonWithTimer()
        }
    }

    override fun dismissDialog() {
        uiCommonView?.dismissDialog(dialog)
    }

    override fun showStatus(status: String) {
        uiCommonView?.setStatusText(status)
    }

    override fun resetView() {
        uiCommonView?.showErrorState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.dialogCalraNia, container, false)
        dialog?.window?.setBackgroundDrawableResource(ShortcutIcons.dialogBackground)

        dialog?.setCanceledOnTouchOutside(false)
        val commonView = CalraNiaUICommonView(
            rootView = view,
            context = requireContext(),
            fragment = activity,
            viewModel = currentViewModel,
            dismissCallback = {
                this@CalraNiaDialogView.dismiss()
            }
        )
        uiCommonView = commonView
        commonView.resetErrorFlag()
        return view
    }

    override fun onDestroyView() {
        // Nulling the helper after releasing it turns any later callback into a no-op instead of
        // touching a destroyed view.
        super.onDestroyView()
        uiCommonView?.clearReferences()
        uiCommonView = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Together with setCanceledOnTouchOutside(false), this blocks back-press and outside-touch
        // dismissal, so only the explicit dismiss paths close the dialog.
        isCancelable = false
        uiCommonView?.bindViews(isTablet = true)
        // Runs before observeDismissEvent starts collecting dismissEventsState.
        CalraNiaErrorStateManager.resetDismiss()
        observeCloseButtonVisibility()
        observeDismissEvent()
    }

    fun observeCloseButtonVisibility() {
        AppLogger.error(logTag, "observeCloseButtonVisibility: registered")
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and restarts from the flow
            // when it returns.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                currentViewModel.closeButtonStateFlow.collect { isVisible ->
                    uiCommonView?.setActionButtonVisible(isVisible)
                }
            }
        }
    }

    fun observeDismissEvent() {
        AppLogger.error(logTag, "observeDismissEvent: registered")
        viewLifecycleOwner.lifecycleScope.launch {
            // This collector runs only while RESUMED, a stricter state than the close-button
            // collector, and restarts on each resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                CalraNiaErrorStateManager.dismissEventsState.collect {
                    AppLogger.error(logTag, "observeDismissEvent: received dismiss event")
                    uiCommonView?.dismissDialog(dialog)
                }
            }
        }
    }

    override fun showError(errDetails: ICtxErrorDetails?) {
        uiCommonView?.onErrorDetails(errDetails)
    }
}
