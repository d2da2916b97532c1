/*
 * Makes a view draggable inside its parent. enableDrag installs a touch listener that sends DOWN,
 * MOVE and UP events to beginDrag, moveView and endDrag. beginDrag records the grab offset and
 * start point, moveView moves the view within its margins and the parent's far edges, and endDrag
 * animates a snap and decides whether the touch was a click. The bounds are recomputed from the
 * parent on every touch event, since the fields set at construction read the sizes only once. In
 * portrait, updateViewSide mirrors the view and writes its side to PositionStore, and
 * persistPosition saves the coordinate that matches dragMode.
 */
package com.pelvaro.hdx.client.gui.toolbar.draggableView

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import settings.PositionStore

/**
 * dragMode picks the snap axis on release: VERTICAL snaps sideways to an edge, HORIZONTAL snaps up
 * to the top margin. The click listener is attached here, so clicks work even before enableDrag is
 * called.
 */
class DraggableWrapper(
    private val targetView: View,
    clickListener: View.OnClickListener,
    private val dragMode: Mode = Mode.VERTICAL,
) {
    private val positionStore = PositionStore()

    // Distance in pixels a touch has to travel before it counts as a drag
    private val touchSlop = 12
    /**
     * Margins are read once from the layout params; params that are not MarginLayoutParams give 0.
     */
    private val startMargin = getStartMargin()
    private val topMargin = getTopMargin()
    /**
     * The cast throws if the target has no parent or the parent is not a View, so the wrapper must
     * be built after the view is attached.
     */
    private val parentView: View = targetView.parent as View

    private var isDragging = false
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var originalX = 0f
    private var offsetX = 0f
    private var originalY = 0f
    private var offsetY = 0f
    private var parentWidth = parentView.width
    /**
     * Sizes read at construction can be 0 before layout; handleTouch recomputes maxX and maxY.
     */
    private var maxX = parentWidth - targetView.width - getEndMargin()
    private var maxY = parentView.height - targetView.height - getBottomMargin()

    companion object {
        private const val MAX_SCROLLABLE_PERCENT = 100
    }

    enum class Mode { VERTICAL, HORIZONTAL }

    init {
        targetView.setOnClickListener(clickListener)
    }

    private fun getStartMargin(): Float {
        val params = targetView.layoutParams as? ViewGroup.MarginLayoutParams
        return params?.marginStart?.toFloat() ?: 0f
    }

    private fun getEndMargin(): Float {
        val params = targetView.layoutParams as? ViewGroup.MarginLayoutParams
        return params?.marginEnd?.toFloat() ?: 0f
    }

    private fun getTopMargin(): Float {
        val params = targetView.layoutParams as? ViewGroup.MarginLayoutParams
        return params?.topMargin?.toFloat() ?: 0f
    }

    private fun getBottomMargin(): Float {
        val params = targetView.layoutParams as? ViewGroup.MarginLayoutParams
        return params?.bottomMargin?.toFloat() ?: 0f
    }

    fun enableDrag() {
        targetView.setOnTouchListener { view, event -> handleTouch(view, event) }
    }

    private fun handleTouch(view: View, event: MotionEvent): Boolean {
        // Bounds are refreshed per event, e.g. a parent 1080 wide, a view 120 wide and an end
        // margin of 16 give maxX 944.
        parentWidth = parentView.width
        maxX = parentWidth - targetView.width - getEndMargin()
        maxY = parentView.height - targetView.height - getBottomMargin()

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = event.rawX
                touchStartY = event.rawY
                isDragging = false
                beginDrag(event)
            }

            MotionEvent.ACTION_MOVE -> {
                // isDragging turns true once either axis moves more than touchSlop (12 px) from
                // the down point, but the view follows the finger on every move regardless.
                if (!isDragging && (abs(event.rawX - touchStartX) > touchSlop || abs(event.rawY - touchStartY) > touchSlop)) {
                    isDragging = true
                }
                moveView(event)
            }

            MotionEvent.ACTION_UP -> {
                endDrag(event)
                isDragging = false
            }

            MotionEvent.ACTION_CANCEL -> isDragging = false
            else -> return false
        }
        return true
    }

    fun computeClampedPosition(event: MotionEvent): Pair<Float, Float> {
        // Finger position plus grab offset, clamped to the bounds. With offsetX -30, rawX 1000 and
        // maxX 944, newX is min(944, max(startMargin, 970)), which is 944. If maxX falls below
        // startMargin, min wins.
        val newX = min(maxX, max(startMargin, event.rawX + offsetX))
        val newY = min(maxY, max(topMargin, event.rawY + offsetY))
        return Pair(newX, newY)
    }

    fun beginDrag(event: MotionEvent) {
        // The offset keeps the grabbed point under the finger, so the view does not jump to the
        // touch point.
        offsetX = targetView.x - event.rawX
        offsetY = targetView.y - event.rawY
        originalX = targetView.x
        originalY = targetView.y
        targetView.alpha = 0.4f
    }

    fun moveView(event: MotionEvent) {
        val (newX, newY) = computeClampedPosition(event)
        targetView.x = newX
        targetView.y = newY
        updateViewSide(targetView, false)
    }

    fun endDrag(event: MotionEvent) {
        targetView.alpha = 1f
        targetView.animate().apply {
            when (dragMode) {
                // A release on the right half snaps to maxX, otherwise to startMargin. A
                // parentWidth of 1080 gives a threshold of 540 by integer division.
                Mode.VERTICAL -> x(if (event.rawX >= parentWidth / 2) maxX else startMargin)
                Mode.HORIZONTAL -> y(topMargin)
            }
        }.setDuration(250).setUpdateListener { onSnapAnimationUpdate(it) }.start()

        // Small movements still count as a click
        val hasMoved = abs(targetView.x - originalX) > 16f || abs(targetView.y - originalY) > 16f

        // Compares against the start saved in beginDrag; animate() only changes x on later frames,
        // so this still reads the released position. The 16 px limit is wider than touchSlop.
        if (!hasMoved) {
            targetView.performClick()
        }
    }

    private fun onSnapAnimationUpdate(it: ValueAnimator) = updateViewSide(targetView, true)

    fun updateViewSide(view: View, performDrag: Boolean) {
        val display = (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val isPortrait = view.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        if (isPortrait) {
            // The side is judged against the whole display width, not the parent, and the left
            // half is mirrored with scaleX -1. In landscape, neither the store nor scaleX changes.
            if (view.x < display.width / 2) {
                positionStore.setOnLeftSide(true) // Left side
                view.scaleX = -1f
            } else {
                positionStore.setOnLeftSide(false) // Right side
                view.scaleX = 1f
            }
        }

        if (performDrag && isDragging) {
            persistPosition(view)
        }
    }

    fun persistPosition(view: View) {
        when (dragMode) {
            Mode.HORIZONTAL -> {
                positionStore.saveX(view.x.toInt())
                if (ToolbarUtil.isTabletMode()) {
                    // Stores x as a percent of the parent width, e.g. x 270 in a 1080-wide parent
                    // gives 25.
                    val scrollPercent = (view.x / parentWidth) * MAX_SCROLLABLE_PERCENT
                    positionStore.saveXPercent(scrollPercent)
                }
            }
            Mode.VERTICAL -> positionStore.saveY(view.y.toInt())
        }
    }
}
