/*
 * Controls the two toolbar notch buttons, one vertical and one horizontal, which it finds by id in
 * the in-session layout. Construction attaches a DraggableWrapper to each notch with one shared
 * click listener and applies a starting position through NotchLayoutHelper. Once a block posted to
 * the session container runs, it registers layout listeners that move each notch along its own
 * axis within that container. refresh picks the visible notch by screen size, and a click on
 * either notch hides both, turns dragging on and calls fragmentManager.onHide.
 */
package com.pelvaro.hdx.client.gui.toolbar

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageButton
import com.pelvaro.hdx.client.R
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnection
import com.pelvaro.hdx.client.gui.toolbar.draggableView.DraggableWrapper
import com.pelvaro.hdx.client.gui.toolbar.draggableView.DraggableWrapper.Mode

class ToolbarNotch(inSessionLayout: RelativeLayout, private val fragmentManager: SessionFragmentManager) {
    val verticalNotch: AppCompatImageButton = findNotch(inSessionLayout, R.id.toolbar_notch_vertical)
    private val horizontalNotch: AppCompatImageButton = findNotch(inSessionLayout, R.id.toolbar_notch_horizontal)

    /**
     * One listener instance is handed to both wrappers and ignores which notch was clicked, so a
     * click on either one hides both buttons.
     */
    private val clickListener = View.OnClickListener {
        onNotchClick(it)
    }

    val notchViews: NotchViews
        get() = NotchViews(vertical = verticalNotch, horizontal = horizontalNotch)

    /**
     * Property initializers run in declaration order before this block, so clickListener already
     * exists when setupNotch hands it to the wrapper; moving this block above that property would
     * pass a null listener.
     */
    init {
        setupNotch(verticalNotch, Mode.VERTICAL)
        setupNotch(horizontalNotch, Mode.HORIZONTAL)
        val targetView = inSessionLayout.findViewById<View>(R.id.session_container)
        // The block runs later from the view's message queue, so the layout listeners are added
        // after construction returns rather than during it.
        targetView.post {
            this.onTargetPosted(targetView)
        }
    }

    private fun onTargetPosted(view: View) {
        addLayoutListeners(view)
    }

    private fun onHorizontalLayoutChange(targetView: View) {
        val x = horizontalNotch.x
        // The upper bound keeps the notch's far edge inside the container: a 1080-pixel container
        // and a 120-pixel notch give a range of 0 to 960, which is passed with the current x and
        // setX to NotchLayoutHelper.animate.
        val maxX = targetView.width - horizontalNotch.width
        val notch = horizontalNotch
        NotchLayoutHelper.animate(x, 0, maxX, notch::setX)
    }

    private fun onVerticalLayoutChange(targetView: View) {
        val y = verticalNotch.y
        val maxY = targetView.height - verticalNotch.height
        val notch = verticalNotch
        NotchLayoutHelper.animate(y, 0, maxY, notch::setY)
    }

    private fun showVerticalNotch(context: Context) {
        verticalNotch.visibility = View.VISIBLE
        NotchLayoutHelper.applyPosition(verticalNotch, Mode.VERTICAL, context)
        verticalNotch.requestLayout()
    }

    private fun hideButtons() {
        horizontalNotch.visibility = View.GONE
        verticalNotch.visibility = View.GONE
    }

    /**
     * The clicked view is not used: both notches are hidden before dragging is enabled and the
     * fragment manager is told to hide.
     */
    private fun onNotchClick(view: View) {
        hideButtons()
        NotchLayoutHelper.setDragEnabled(true)
        fragmentManager.onHide()
    }

    /**
     * Each call adds new listeners without removing earlier ones, so a second call makes every
     * layout change run its handler twice.
     */
    fun addLayoutListeners(targetView: View) {
        horizontalNotch.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            onHorizontalLayoutChange(targetView)
        }
        verticalNotch.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            onVerticalLayoutChange(targetView)
        }
    }

    fun refresh() {
        // The !! throws if SessionUiConnection has no context for this session's key, so the
        // session must be registered before refresh or construction runs.
        val context =
            SessionUiConnection.instance().contextForSession(fragmentManager.sessionKey().get())!!
        // Exactly one notch ends up visible: the horizontal one on small screens, otherwise the
        // vertical one.
        if (NotchLayoutHelper.isSmallScreen(context)) {
            horizontalNotch.visibility = View.VISIBLE
            horizontalNotch.requestLayout()
            NotchLayoutHelper.applyPosition(horizontalNotch, Mode.HORIZONTAL, context)
            verticalNotch.visibility = View.GONE
        } else {
            horizontalNotch.visibility = View.GONE
            // The vertical notch is shown and positioned in a posted block, so it appears one
            // message-queue turn later than the horizontal one does.
            verticalNotch.post {
                showVerticalNotch(context)
            }
        }
    }

    /**
     * Unlike a click, reset leaves the drag state alone and calls onReset instead of onHide.
     */
    fun reset() {
        hideButtons()
        fragmentManager.onReset()
    }

    fun setupNotch(
        notch: AppCompatImageButton,
        mode: Mode
    ) {
        // bringToFront moves the notch last among its siblings so it is drawn over them.
        notch.bringToFront()
        draggableWrapperSupplier.invoke(
            notch,
            clickListener,
            mode
        ).attach()
        val context =
            SessionUiConnection.instance().contextForSession(fragmentManager.sessionKey().get())!!
        NotchLayoutHelper.applyPosition(notch, mode, context)
    }

    /**
     * Only visibility changes here; no position is applied, unlike in refresh.
     */
    fun showHorizontalNotch() {
        horizontalNotch.visibility = View.VISIBLE
    }

    companion object {
        /**
         * The factory is private and mutable, so only this class can swap it; the default builds a
         * plain DraggableWrapper.
         */
        private var draggableWrapperSupplier: (AppCompatImageButton, View.OnClickListener, Mode) -> DraggableWrapper =
            { button, toolbarNotchClickListener, mode ->
                DraggableWrapper(button, toolbarNotchClickListener, mode)
            }

        fun findNotch(
            inSessionLayout: RelativeLayout,
            id: Int
        ): AppCompatImageButton {
            return inSessionLayout.findViewById(id)
        }

        @JvmStatic
        fun hideNotches(inSessionLayout: RelativeLayout) {
            findNotch(inSessionLayout, R.id.toolbar_notch_horizontal).visibility = View.GONE
            findNotch(inSessionLayout, R.id.toolbar_notch_vertical).visibility = View.GONE
        }
    }
}
