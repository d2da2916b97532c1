/*
 * Hosts a non-cancelable Material bottom sheet that shows CalraNia status and error content
 * through a CalraNiaUICommonView binding, and implements CalraNiaCallbacks by forwarding each call
 * to that binding. onCreateView inflates the layout and builds the binding, then onViewCreated
 * binds it for the current orientation and starts two collectors: close-button visibility from the
 * view model and dismiss events from CalraNiaErrorStateManager. onStart forces the sheet expanded
 * and fixed in place. Both onStart and onConfigurationChanged set horizontal margins from the
 * stored orientation, so that field must be updated first. A configuration change reinflates the
 * layout and replaces the binding, and onDestroyView releases it.
 */
package com.pelvaro.client.Receiver.calraNia.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.res.ViewIds
import app.resources2.DimenIds
import app.resources2.LayoutIds
import app.ui3.CalraNiaCallbacks
import com.pelvaro.client.Receiver.calraNia.CalraNiaErrorStateManager
import com.pelvaro.client.Receiver.calraNia.CalraNiaViewModel
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.errormapper.ICtxErrorDetails
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.launch

class CalraNiaBottomSheetView : BottomSheetDialogFragment(), CalraNiaCallbacks {

    /**
     * Cached orientation read by applyHorizontalMargins and bindViews; set in onViewCreated and on
     * each configuration change.
     */
    private var orientation: Int = Configuration.ORIENTATION_UNDEFINED
    private val logTag: String = "CalraNiaBottomSheetView"
    private var errorShown = false
    private val viewModelDelegate by viewModels<CalraNiaViewModel>()
    private var viewModel: CalraNiaViewModel? = null
    /**
     * Returns the viewModel field when it holds a value, otherwise the fragment-scoped model from
     * the viewModels delegate.
     */
    private fun resolveViewModel(): CalraNiaViewModel {
        return viewModel ?: getLazyViewModel()
    }

    val uiCommonView: CalraNiaUICommonView? get() = uiBinding
    private var uiBinding: CalraNiaUICommonView? = null

    private fun getLazyViewModel(): CalraNiaViewModel{
        return viewModelDelegate
    }
    fun observeCloseButtonVisibility() {
        AppLogger.e(logTag, "observeCloseButtonVisibility: registered")

        // Collection is tied to the view lifecycle and runs only while STARTED; repeatOnLifecycle
        // cancels it on stop and starts a fresh collect on the next start.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                resolveViewModel().closeButtonStateFlow.collect { isVisible ->
                    AppLogger.e(logTag, "observeCloseButtonVisibility: isVisible=$isVisible")
                    uiCommonView?.setActionButtonVisible(isVisible)
                }
            }
        }
    }

    fun observeDismissEvent() {
        AppLogger.e(logTag, "observeDismissEvent: registered")
        viewLifecycleOwner.lifecycleScope.launch {
            // Dismiss events are collected only while RESUMED, so an event emitted while the
            // fragment is merely started is not handled here.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                AppLogger.e(logTag, "observeDismissEvent: started collecting dismiss events")
                CalraNiaErrorStateManager.dismissEventsState.collect {
                    AppLogger.e(logTag, "observeDismissEvent: received dismiss event")
                    // Dismissal is routed through the binding with the dialog reference, rather
                    // than calling dismiss() directly.
                    uiCommonView?.dismissDialog(dialog)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(LayoutIds.calraNiaBottomSheet, container, false)
        rootView = root
        // The binding receives dismiss() as its close action; bindViews is deferred to
        // onViewCreated, where the orientation is known.
        uiBinding = CalraNiaUICommonView(
            root!!, requireContext(), activity,
            resolveViewModel(),
            { dismiss() }
        ).also { it.resetErrorFlag() }
        return root
    }

    private var rootView: View? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!isAdded) return
        // Swaps the old root for a freshly inflated one at the same parent; with no parent, the
        // new view is inflated but not attached.
        val parent = rootView?.parent as? ViewGroup
        parent?.removeView(rootView)
        rootView = LayoutInflater.from(requireContext()).inflate(LayoutIds.calraNiaBottomSheet, parent, false)
        parent?.addView(rootView)
        // Must be stored before applyHorizontalMargins and bindViews below, both of which read
        // this field.
        orientation = newConfig.orientation
        val sheet = dialog?.findViewById<View>(ViewIds.designBottomSheet)
        sheet?.let {
            // Reuses existing margin params, copies non-margin params, or falls back to full width
            // and wrapped height when the sheet has none.
            val lp = (it.layoutParams as? ViewGroup.MarginLayoutParams)
                ?: it.layoutParams?.let { params -> ViewGroup.MarginLayoutParams(params) }
                ?: ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
            applyHorizontalMargins(lp)
            it.layoutParams = lp

        }
        // A new binding is built on the reinflated root; unlike onCreateView, it is bound here
        // directly with the new orientation.
        uiBinding = CalraNiaUICommonView(
            rootView!!, requireContext(), activity,
            resolveViewModel(),
            { dismiss() }
        ).also {
            it.bindViews(
                false, orientation == Configuration.ORIENTATION_LANDSCAPE
            )
        }
    }

    fun applyHorizontalMargins(marginLp: ViewGroup.MarginLayoutParams) {
        // Landscape insets the sheet by dimension resources on both sides; any other orientation,
        // including undefined, uses zero margins.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            marginLp.marginStart =
                requireContext().getResources().getDimensionPixelSize(DimenIds.marginStart)
            marginLp.marginEnd =
                requireContext().getResources().getDimensionPixelSize(DimenIds.marginEnd)

        } else {
            marginLp.marginStart = 0
            marginLp.marginEnd = 0
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is released here because the view it wraps no longer exists; later callbacks
        // find it null and do nothing.
        uiBinding?.clearReferences()
        uiBinding = null
        rootView = null
    }


    override fun showError(details: ICtxErrorDetails?){
        // Records that an error was shown, then passes the details, which may be null, to the
        // binding.
        errorShown = true
        uiBinding?.onErrorDetails(details)
    }


    override fun onStart() {
        super.onStart()
        // Returns early when the dialog or its Material sheet container is missing, leaving
        // default behaviour.
        val sheet = dialog?.findViewById<View>(ViewIds.designBottomSheet) ?: return
        val behavior = BottomSheetBehavior.from(sheet)

        sheet.setBackgroundResource(android.R.color.transparent)
        val sheetLp = (sheet.layoutParams as? ViewGroup.MarginLayoutParams)
            ?: sheet.layoutParams?.let { params -> ViewGroup.MarginLayoutParams(params) }
            ?: ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        applyHorizontalMargins(sheetLp)
        sheet.layoutParams = sheetLp

        // Expanded, not draggable and skipCollapsed together keep the sheet fully open and stop
        // the user from swiping it closed.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isDraggable = false
        behavior.skipCollapsed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Disable the dialog-level cancel so back button / outside touch / scrim tap
        // do NOT automatically dismiss the dialog.
        isCancelable = false
        orientation = resources.configuration.orientation
        uiBinding?.bindViews(false, orientation == Configuration.ORIENTATION_LANDSCAPE)
        // Clears any pending dismiss state before the collector starts, so a dismiss left from an
        // earlier sheet does not close this one.
        CalraNiaErrorStateManager.resetDismiss()
        observeDismissEvent()
        observeCloseButtonVisibility()
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        // Visible cancels the close-button timer; hidden starts the view model's timed hide of the
        // close button.
        if (isVisible) {
            resolveViewModel().cancelCloseButtonTimer()
        } else {
            resolveViewModel().hideCloseButtonWithTimer()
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

}
