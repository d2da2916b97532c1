/*
 * Drives a status and error panel built from views already inflated under rootView. bindViews
 * looks up and caches the child views, fills them from CalraNiaHelper, CalraNiaErrorStateManager
 * and AndroidUtil, and wires the button clicks; showErrorState, resetUI and refresh then restyle
 * those cached views. In landscape mode those methods also start one combined animation that
 * resizes the icon frame, slides the button row in, collapses the action button and shrinks the
 * icon. The status text, the error-shown flag and the dismiss listener live in the companion
 * object, so every instance shares them and they survive rebinding; clearReferences empties them
 * and cancels the coroutine scope used for the delayed copy-button reset. bindViews must run
 * first, because until then the cached views are null and most updates are skipped by the
 * null-safe calls.
 */
package com.pelvaro.client.Receiver.calraNia.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import app.hdx.launch.HdxLauncher
import app.resources2.ColorIds
import app.resources2.DimenIds
import resources.ResourceIds
import app.resources2.ShortcutIcons
import app.resources2.ViewIds

import com.pelvaro.client.Receiver.calraNia.ConnectionInspector
import com.pelvaro.client.Receiver.calraNia.CalraNiaErrorStateManager
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper
import com.pelvaro.client.Receiver.calraNia.CalraNiaViewModel
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.errormapper.CtxErrorRemediationAction
import com.pelvaro.errormapper.ICtxErrorDetails
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The action button, the dismiss button and dismissDialog all invoke dismissCallback. fragment may
 * be null and is passed unchanged to openFeedback.
 */
class CalraNiaUICommonView(
    private val rootView: View,
    private val context: Context,
    private val fragment: FragmentActivity?,
    private val viewModel: CalraNiaViewModel,
    private val dismissCallback: () -> Unit,
) {


    private val TAG = "CalraNiaUICommonView"
    /**
     * getDelayMillis also returns this value, so callers can wait for the same interval.
     */
    private val delayMillis = 500L  // Delay before the copy button is reset
    /**
     * playAnimators applies this duration to the whole AnimatorSet, so it overrides each child
     * animator's own duration.
     */
    private val animationDuration = 300L  // Default animation duration
    // UI components cache
    private var iconView: ImageView? = null
    private var titleView: TextView? = null
    private var appIconView: ImageView? = null
    private var successIconView: ImageView? = null
    private var statusText: TextView? = null
    private var remedyText: TextView? = null
    private var detailText: TextView? = null
    private var hostText: TextView? = null
    private var userText: TextView? = null
    private var actionButton: Button? = null
    private var dismissButton: Button? = null
    private var retryButton: Button? = null
    private var sendLogsButton: MaterialButton? = null
    private var closeButton: Button? = null
    private var progressBar: ProgressBar? = null
    /**
     * retry passes this value to performRemediation. In this class only resetUI assigns it, and it
     * sets it to null.
     */
    private var remediationAction: CtxErrorRemediationAction? = null
    /**
     * Set by bindViews. It decides whether refresh and showErrorState also run the landscape
     * animation.
     */
    private var isLandscape: Boolean = false

    // Coroutine scope for delayed UI updates
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        // Shared by all instances. bindViews writes it back into statusText, so a freshly bound
        // view shows the last message.
        private var lastStatusText: String? = null
        // Set by showErrorState and cleared by resetErrorFlag and clearReferences. When it is
        // true, bindViews replays showErrorState.
        private var isErrorShown: Boolean = false
        // The shared listener's inspect() runs on action and dismiss clicks and on every
        // dismissDialog call.
        private var dismissListener: ConnectionInspector? = null

        fun setDismissListener(listener: ConnectionInspector?) {
            dismissListener = listener
        }
    }


    /**
     * Collects the animators first and starts them later through iconView.post, once the icon's
     * height is known. The !! lookups throw if buttonLayout, iconFrame or appIcon is missing from
     * rootView.
     */
    private fun startLandscapeAnimation() {
        AppLogger.verbose(TAG, "Starting landscape mode UI animation")

        val animators = mutableListOf<Animator>()

        // View components
        val buttonLayout = rootView.findViewById<View>(ViewIds.buttonLayout)!!.apply {
            visibility = View.VISIBLE
            alpha = 1f
            // Offsets the row by its own height so the slide starts below its resting place. If
            // the row has not been measured yet, the height is 0 and there is no offset.
            translationY = height.toFloat()
        }

        val iconContainer = rootView.findViewById<FrameLayout>(ViewIds.iconFrame)!!
        val appIconView = iconContainer.findViewById<ImageView>(ViewIds.appIcon)!!
        // Looks iconView up again from rootView before its drawable is read below.
        iconView = rootView.findViewById(ViewIds.iconView)

        // Extract dimensions into variables
        val startTopContainer = context.resources.getDimensionPixelSize(DimenIds.iconFrameTopMarginStart)
        val startTopIcon = context.resources.getDimensionPixelSize(DimenIds.iconFrameTopMarginEnd)
        val startWidthContainer = context.resources.getDimensionPixelSize(DimenIds.iconFrameBottomMarginStart)
        val endWidthContainer = context.resources.getDimensionPixelSize(DimenIds.iconFrameBottomMarginEnd)
        val startHeightContainer = context.resources.getDimensionPixelSize(DimenIds.iconFrameSizeStart)
        val endHeightContainer = context.resources.getDimensionPixelSize(DimenIds.iconFrameSizeEnd)
        val startHeightImage = context.resources.getDimensionPixelSize(DimenIds.appIconSizeStart)
        val endHeightImage = context.resources.getDimensionPixelSize(DimenIds.appIconSizeEnd)

        // Animate icon layout (size, margins)
        animators += ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener {
                onLandscapeLayoutUpdate(
                    iconContainer,
                    startHeightContainer, endHeightContainer,
                    startTopContainer, startTopIcon,
                    startWidthContainer, endWidthContainer,
                    appIconView,
                    startHeightImage, endHeightImage,
                    it
                )
            }
        }

        // Slide in buttons
        ObjectAnimator.ofFloat(buttonLayout, View.TRANSLATION_Y, buttonLayout.height.toFloat(), 0f)?.let {
            animators += it
        }

        // Runs from the action button's current height down to 0, or from 0 to 0 when there is no
        // button. Each frame, onErrorAnimationUpdate writes the value into both height and top
        // margin.
        val animator1 = ValueAnimator.ofInt(actionButton?.height ?: 0, 0).apply {
            addUpdateListener { onErrorAnimationUpdate(it)}
        }
        animators.add(animator1)
        // Set only when the icon holds a BitmapDrawable. Otherwise the crop animator below is
        // never added.
        var bitmap =
            (iconView?.drawable as? BitmapDrawable)?.bitmap

        ValueAnimator.ofFloat(1f, 0.5f).apply {
            bitmap?.let { safeBitmap ->
                addUpdateListener { animUpdate ->
                    onBitmapAnimationUpdate(safeBitmap,animUpdate)
                }
                animators += this
            }
        }

        // If iconView is null, post never runs, so none of the collected animators start.
        iconView?.post { runAnimatorsAfterLayout(animators) }

    }

    /**
     * Reapplies the error status on every frame and keeps the button INVISIBLE while its space
     * collapses. Example: for a 120 px button, the top margin and height are both 60 halfway
     * through and 0 at the end.
     */
    private fun onErrorAnimationUpdate(it: ValueAnimator){
        progressBar?.visibility = View.GONE
        successIconView?.visibility =  View.VISIBLE
        // Uses a fixed colour parsed from a hex literal, unlike the ColorIds.statusTextColor used
        // by showErrorState and resetUI.
        statusText?.setTextColor(Color.parseColor("#AB0000"))
        val message = context.getString(ResourceIds.errorStatusText)
        statusText?.text = message
        lastStatusText = message
        actionButton?.visibility = View.INVISIBLE
        val params = actionButton?.layoutParams as? ViewGroup.MarginLayoutParams
        params?.topMargin = it.animatedValue as Int
        actionButton?.layoutParams?.height = it.animatedValue as Int
        actionButton?.layoutParams = params
        actionButton?.requestLayout()
    }
    /**
     * Crops from the top row down, always from the original bitmap, so frames never compound.
     * Example: at factor 0.75 a 200-row bitmap keeps 150 rows, and 100 at the end.
     * coerceAtLeast(1) is there because createBitmap rejects a zero height.
     */
    private fun onBitmapAnimationUpdate(safeBitmap: Bitmap,animUpdate: ValueAnimator) {

        val factor = animUpdate.animatedValue as Float
        val newHeight = (safeBitmap.height * factor).toInt()

            val resizedBitmap = Bitmap.createBitmap(
                safeBitmap, 0, 0, safeBitmap.width, newHeight.coerceAtLeast(1)
            )
            iconView?.setImageBitmap(resizedBitmap)

    }

    /**
     * Shrinks the icon to a third of its measured height using integer division, for example 90 to
     * 30 or 100 to 33. With a zero height no icon animator is added, but the others still play.
     */
    private fun runAnimatorsAfterLayout(animators: MutableList<Animator>) {
        val iconHeight = iconView?.height ?: 0
        val newHeight = if (iconHeight > 0) iconHeight / 3 else 0
        val iconAnimator = if (iconView != null && iconHeight > 0) {
            ValueAnimator.ofInt(iconHeight, newHeight).apply {
                addUpdateListener { animUp->
                    onIconHeightUpdate(animUp)
                } // Animate height to create shrinking effect
            }
        } else null
        iconAnimator?.let { animators += it }
        playAnimators(animationDuration, animators)
   }

    /**
     * Assigning layoutParams back to the view makes it request a new layout with the new height.
     */
    private fun onIconHeightUpdate( animation: ValueAnimator) {
        val heightValue = animation.animatedValue as Int
        iconView?.layoutParams?.height = heightValue
        iconView?.layoutParams = iconView?.layoutParams
    }

    /**
     * Linear interpolation, start + (end − start) × fraction, truncated to Int. Example: a frame
     * size going from 100 to 60 is 80 at fraction 0.5. Width equals height for both views. The
     * casts need FrameLayout.LayoutParams, or they throw ClassCastException.
     */
    private fun onLandscapeLayoutUpdate(
        iconContainer: FrameLayout, startHeightContainer: Int, endHeightContainer: Int, startTopContainer: Int, startTopIcon: Int, startWidthContainer: Int, endWidthContainer: Int, appIconView: ImageView, startHeightImage: Int, endHeightImage: Int, animUpdate: ValueAnimator) {
        val fraction = animUpdate.animatedFraction
       iconContainer.layoutParams = (iconContainer.layoutParams as FrameLayout.LayoutParams).apply {
            val size = (startHeightContainer + (endHeightContainer - startHeightContainer) * fraction).toInt()
            height = size
            width = size
           topMargin = (startTopContainer + (startTopIcon - startTopContainer) * fraction).toInt()
           bottomMargin = (startWidthContainer + (endWidthContainer - startWidthContainer) * fraction).toInt()
        }
       appIconView.layoutParams = (appIconView.layoutParams as FrameLayout.LayoutParams).apply {
           val size = (startHeightImage + (endHeightImage - startHeightImage) * fraction).toInt()
           height = size
           width = size
        }
    }

    /**
     * INVISIBLE rather than GONE, so the button keeps its layout space.
     */
    fun setActionButtonVisible(isActionButtonVisible: Boolean) {
        actionButton?.visibility = if (isActionButtonVisible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * resetUI runs at once, while the landscape animators start only after the posted layout pass.
     */
    fun refresh() {
        if (isLandscape) {
            startLandscapeAnimation()
        }
        resetUI()
    }

    /**
     * Stored in the companion too, so the next bindViews restores this text.
     */
    fun setStatusText(message: String) {
        statusText?.text = message
        lastStatusText = message
    }

    /**
     * Replaces the progress spinner with the success icon, and shows the action button with its
     * default label and the whole button row.
     */
    fun showFallbackState() {
        progressBar?.visibility = View.GONE
        successIconView?.visibility = View.VISIBLE
        actionButton?.text = context.getString(ResourceIds.actionButtonText)
        actionButton?.visibility = View.VISIBLE
        rootView.findViewById<View>(ViewIds.buttonLayout)?.visibility = View.VISIBLE
    }

    fun bindViews(isTablet: Boolean, isLandscape: Boolean = false ) {
           AppLogger.verbose(TAG, "bindViews called with isTablet: $isTablet, isLandscape: $isLandscape")
           this.isLandscape = isLandscape
           iconView = rootView.findViewById(ViewIds.iconView)
           titleView = rootView.findViewById(ViewIds.titleText)
           appIconView = rootView.findViewById(ViewIds.appIcon)
           successIconView = rootView.findViewById(ViewIds.successIcon)
           statusText = rootView.findViewById(ViewIds.statusText)
           progressBar = rootView.findViewById(ViewIds.progressBar)
           remedyText = rootView.findViewById(ViewIds.remedyText)
           detailText = rootView.findViewById(ViewIds.detailText)
           hostText = rootView.findViewById(ViewIds.hostText)
           userText = rootView.findViewById(ViewIds.userText)
           actionButton = rootView.findViewById(ViewIds.actionButton)
           dismissButton = rootView.findViewById(ViewIds.dismissButton)
           retryButton = rootView.findViewById(ViewIds.retryButton)
           sendLogsButton = rootView.findViewById(ViewIds.sendLogsButton)
           closeButton = rootView.findViewById(ViewIds.closeButton)

           // Reads the flow's current value once; later emissions do not change the button here.
           setActionButtonVisible(viewModel.closeButtonStateFlow.value)
           HdxLauncher.getInstance().setSessionEnabled(true)
           // Replays the error state before restoring lastStatusText. showErrorState itself stores
           // the error message there.
           if (isErrorShown) {
               showErrorState()
           }
           lastStatusText?.let { statusText?.text = it }
           titleView?.text = CalraNiaHelper.getResourceName()
           CalraNiaHelper.getIcon()?.let { appIconView?.setImageBitmap(it) }
           // The host and user texts set here are exactly what the copy button puts on the
           // clipboard.
           hostText?.text = CalraNiaErrorStateManager.requestId
           val androidVersion = AndroidUtil.getAndroidRelease()
           val vdaVersion = AndroidUtil.getReleaseVersion()
           val version = context.resources.getString(ResourceIds.versionInfoFormat, androidVersion, vdaVersion)
           userText?.text = version

           // Shared by the action and dismiss buttons. Order: clear the resource-details flag,
           // update the workspace UI, disable the session, notify the shared listener, then
           // dismiss.
           val buttonOnClickListener = View.OnClickListener {
               CalraNiaHelper.setResourceDetailsUpdated(false)
               CalraNiaErrorStateManager.updateWorkspaceUi(true)
               HdxLauncher.getInstance().setSessionEnabled(false)
               dismissListener?.inspect()
               dismissCallback()
           }

           actionButton?.setOnClickListener(buttonOnClickListener)
           dismissButton?.setOnClickListener(buttonOnClickListener)
           // Marks the helper as excluded, then runs the stored remediation action, which may be
           // null.
           retryButton?.setOnClickListener {
               CalraNiaHelper.setExcluded(true)
               CalraNiaHelper.performRemediation(remediationAction)
           }
           // Copies the host and version texts, then shows the copied label and icon. After
           // delayMillis it restores the copy label through getIconButton. That call reads the
           // current sendLogsButton, so the reset is skipped once clearReferences has nulled it.
           sendLogsButton?.setOnClickListener {
               CalraNiaHelper.copyInfoToClipboard(hostText?.text.toString(), userText?.text.toString(), context)
               sendLogsButton?.text = context.getString(ResourceIds.copiedText)
               sendLogsButton?.setIconResource(ShortcutIcons.copiedIcon)

               scope.launch {
                   kotlinx.coroutines.delay(delayMillis)
                   getIconButton()?.text = context.getString(ResourceIds.copyText)
                   getIconButton()?.setIconResource(ShortcutIcons.copyIcon)
               }
           }
           closeButton?.setOnClickListener {
               CalraNiaHelper.openFeedback(fragment)
           }
   }

    /**
     * All animators start at the same moment and share one duration and the accelerate-decelerate
     * curve.
     */
    private fun playAnimators(duration: Long, animators: List<Animator>) {
        val animatorSet = AnimatorSet()
        animatorSet.duration = duration
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.playTogether(animators)
        animatorSet.start()
    }

    /**
     * Changes only the shared flag; the views keep their current state.
     */
    fun resetErrorFlag() {
        isErrorShown = false
    }

    /**
     * Resetting the companion fields affects every instance, not just this one. Cancelling the
     * scope stops a pending copy-label reset.
     */
    fun clearReferences() {
        AppLogger.verbose(TAG, "clearReferences")
        titleView = null
        appIconView = null
        successIconView = null
        statusText = null
        remedyText = null
        detailText = null
        hostText = null
        userText = null
        actionButton = null
        retryButton = null
        sendLogsButton = null
        closeButton = null
        progressBar = null
        lastStatusText = null
        isErrorShown = false
        dismissListener = null
        scope.cancel("Clearing references and cancelling scope")
    }

    /**
     * inspect() always runs. dismissCallback runs only for a non-null dialog that is showing; the
     * dialog itself is not dismissed here.
     */
    fun dismissDialog(dismissDialog: Dialog?) {
        AppLogger.verbose(TAG, "dismissCalraNiaUI")
        dismissListener?.inspect()
        if (dismissDialog != null && dismissDialog.isShowing) {
            AppLogger.verbose(TAG, "dismissCalraNiaUI dialog dismissed")
            dismissCallback()
        }
    }

    fun getDelayMillis(): Long {
       return delayMillis
    }

    /**
     * The delayed copy reset uses this getter, so it sees whatever sendLogsButton holds when the
     * delay ends.
     */
    fun getIconButton(): MaterialButton? {
       return  sendLogsButton
    }

    /**
     * Marks the error as shown so a later bindViews replays it. Fills the title and message from
     * CalraNiaErrorStateManager, hides retry, then applies the fallback layout.
     */
    fun showErrorState() {
        if (isLandscape) {
            startLandscapeAnimation()
        }
        isErrorShown = true
        statusText?.setTextColor(ContextCompat.getColor(context, ColorIds.statusTextColor))
        val message = context.getString(ResourceIds.errorStatusText)
        statusText?.text = message
        lastStatusText = message
        remedyText?.text = CalraNiaErrorStateManager.errorTitle
        detailText?.text = CalraNiaErrorStateManager.errorMessage
        retryButton?.visibility = View.GONE
        showFallbackState()
    }

    /**
     * Responds to new error details by calling refresh, which runs the landscape animation when
     * needed and resets the panel.
     */
    fun onErrorDetails(details: ICtxErrorDetails?) {
        refresh()
    }

    /**
     * Clears the detail text and the remediation action. The retry button is shown only when both
     * conditions below hold, and the remedy text is cleared in either branch. Ends with the
     * fallback layout.
     */
    fun resetUI() {
        statusText?.setTextColor(ContextCompat.getColor(context, ColorIds.statusTextColor))
        val message = context.getString(ResourceIds.errorStatusText)
        statusText?.text = message
        lastStatusText = message
        detailText?.text = null
        remediationAction = null
        if (CtxErrorRemediationAction.RestartVDA == null && CalraNiaHelper.isFeatureFlagAllowedAndActive()) {
            remedyText?.text = null
            retryButton?.visibility = View.VISIBLE
        } else {
            remedyText?.text = null
            retryButton?.visibility = View.GONE
        }
        showFallbackState()
    }

}
