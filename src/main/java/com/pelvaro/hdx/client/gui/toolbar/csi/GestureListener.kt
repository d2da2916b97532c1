/*
 * Handles gestures for the CSI activity. A vertical fling expands the panel, or collapses or
 * closes it, through CsiLayoutDisplayHelper. A single tap outside the content layout finishes the
 * activity, and the other callbacks decline their events.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi

import android.view.MotionEvent
import android.widget.RelativeLayout
import com.pelvaro.hdx.client.gui.CustomGestureDetector

class GestureListener(
    private val layout: RelativeLayout,
    private val activity: CsiLayoutActivity
) : CustomGestureDetector.MultiFingerGestureListener {

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // Without a start event, no swipe distance can be computed.
        if (e1 == null) return false

        // Screen y grows downward, so a positive delta means the finger moved up.
        val deltaY = e1.y - e2.y
        val minSwipeDistance = 50f

        // A vertical travel of more than 50 px in either direction counts as a swipe. For example,
        // from y 800 to y 700 gives a delta of 100, an upward swipe. The height is refreshed
        // before pendingToggle is set.
        return when {
            deltaY > minSwipeDistance -> {
                CsiLayoutDisplayHelper.refreshPhonePortraitHeight(activity)
                CsiLayoutDisplayHelper.setPendingToggle(true)
                true
            }

            e2.y - e1.y > minSwipeDistance -> {
                CsiLayoutDisplayHelper.handleBackAtTop(activity)
                true
            }

            else -> false
        }
    }

    override fun onLongPress(e: MotionEvent) {}
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean = false

    override fun onShowPress(e: MotionEvent) {}
    /**
     * rawX and rawY are screen coordinates, matching getLocationOnScreen in isPointInside. The tap
     * is reported as handled even when it lands inside the layout.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (!CsiLayoutDisplayHelper.isPointInside(
                layout,
                e.rawX.toInt(),
                e.rawY.toInt()
            )
        ) {
            activity.finish()
        }
        return true
    }

    override fun onThreeFingerTap2(event: MotionEvent?): Boolean = false
    override fun onTwoFingerSwipe2(
        direction: CustomGestureDetector.MultiFingerGestureDirection?,
        e1: MotionEvent?,
        e2: MotionEvent?,
        deltaX1: Float,
        deltaY1: Float,
        deltaX2: Float,
        deltaY2: Float,
        distanceX: Float,
        distanceY: Float
    ): Boolean = false

    override fun onTwoFingerScroll2(
        direction: CustomGestureDetector.MultiFingerGestureDirection?,
        e1: MotionEvent?,
        e2: MotionEvent?,
        dispatchTime: Float
    ): Boolean = false

    override fun onTwoFingerSwipeSimple(
        direction: CustomGestureDetector.MultiFingerGestureDirection?,
        e1: MotionEvent?,
        e2: MotionEvent?,
        deltaX1: Float,
        deltaY1: Float,
        deltaX2: Float,
        deltaY2: Float
    ): Boolean = false

    override fun onTwoFingerTap2(event: MotionEvent?): Boolean = false
}
