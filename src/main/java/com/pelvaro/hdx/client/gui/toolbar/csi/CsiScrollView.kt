/*
 * Provides a ScrollView that caps its measured height at a pixel maximum and can stop handling
 * touches. The maximum starts as 65% of the screen height, or as a positive value from a styled
 * attribute, and can be replaced through setMaxHeight in dp. onMeasure enforces the cap. The
 * setHeight overloads and setScrollingEnabled write layoutParams.height directly, so they need the
 * view to already have layout params.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import app.resources.AttrIds

class CsiScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    /**
     * Always held in pixels. A value of 0 or less turns the cap off in onMeasure.
     */
    private var maxHeightInPx: Int
    var isScrollEnabled = true
    private val displayMetrics: DisplayMetrics = context.resources.displayMetrics

    init {
        // Default max height: 65% of the screen height
        val screenHeightDp = displayMetrics.heightPixels / displayMetrics.density
        // For example, a 640 dp screen at density 3 gives 640 × 65 / 100 = 416 dp, which converts
        // back to 1248 px, 65% of 1920 px.
        val defaultMaxHeightPercent = 65
        maxHeightInPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, screenHeightDp * defaultMaxHeightPercent / 100, displayMetrics
        ).toInt()

        // Read custom attribute
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, AttrIds.attrIds, 0, 0
        )
        try {
            // Read as a pixel size. The 0 default means the attribute is absent, which keeps the
            // 65% default.
            val customMaxHeightPx = typedArray.getDimensionPixelSize(AttrIds.attrId, 0)
            if (customMaxHeightPx > 0) {
                maxHeightInPx = customMaxHeightPx
            }
        } finally {
            // Recycling in finally returns the typed array even if reading the attribute throws.
            typedArray.recycle()
        }
    }

    /**
     * Treats the argument as dp. For example, 200 at density 2.5 becomes 500 px.
     */
    fun setHeight(heightDp: Int) {
        // Convert dp to pixels
        val targetHeightPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp.toFloat(), displayMetrics
        ).toInt()

        val layoutParams = this.layoutParams

        layoutParams.height = targetHeightPx

        this.layoutParams = layoutParams
    }

    /**
     * Uses the view's natural measured height. If that number exceeds maxHeightInPx, the stored
     * maximum is used unchanged; otherwise the dp value is converted back to pixels.
     */
    fun setHeight(view: View) {
        val layoutParams = this.layoutParams
        val spacing = measureHeightDp(view)
        // Use calculated height in dp, convert to pixels if under max, or cap at max height
        if (spacing > maxHeightInPx) {
            layoutParams.height = maxHeightInPx
        } else {
            layoutParams.height = (spacing * displayMetrics.density).toInt()
        }
        this.layoutParams = layoutParams
    }

    /**
     * An exact current width with unbounded height yields the full content height, which is
     * truncated to whole dp.
     */
    private fun measureHeightDp(view: View): Int {
        val widthSpec =
            MeasureSpec.makeMeasureSpec(view.width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, heightSpec)
        val heightPixels = view.measuredHeight
        return (heightPixels / displayMetrics.density).toInt()
    }

    fun getMaxHeight(): Int = maxHeightInPx

    /**
     * requestLayout makes the next onMeasure apply the new cap. A height already written to
     * layoutParams is left as it is.
     */
    fun setMaxHeight(maxHeightDp: Int) {
        // Allow dynamic adjustment
        // Convert dp to pixels
        maxHeightInPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, maxHeightDp.toFloat(), context.resources.displayMetrics
        ).toInt()
        requestLayout()
    }

    /**
     * When scrolling is disabled, touches are neither intercepted nor consumed here, so they reach
     * the children or fall through to the parent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!isScrollEnabled) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Keeps the parent's mode and shrinks only the size. For example, EXACTLY 2000 with a 1200 px
     * cap becomes EXACTLY 1200. An UNSPECIFIED spec keeps its mode, so the cap does not bound it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newHeightMeasureSpec = heightMeasureSpec
        if (maxHeightInPx > 0) {
            val maxHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                maxHeightInPx, MeasureSpec.AT_MOST
            )
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(newHeightMeasureSpec)
                    .coerceAtMost(MeasureSpec.getSize(maxHeightMeasureSpec)),
                MeasureSpec.getMode(newHeightMeasureSpec)
            )
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (!isScrollEnabled) {
            return false
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Enabling scrolling sets the height to the current maximum, so callers that change the
     * maximum afterwards must set the height again.
     */
    fun setScrollingEnabled(enabled: Boolean) {
        isScrollEnabled = enabled
        val layoutParams = this.layoutParams
        layoutParams.height = if (isScrollEnabled) {
            // Set to maxHeight when scrolling is enabled
            maxHeightInPx
        } else {
            // Set to WRAP_CONTENT to show full content when scrolling is disabled
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        this.layoutParams = layoutParams
    }
}
