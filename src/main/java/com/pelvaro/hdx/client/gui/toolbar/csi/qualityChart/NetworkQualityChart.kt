/*
 * Custom view that plots the last 15 minutes of quality scores as a step line over a five-row
 * grid, with score labels on the left and four time labels below. updateQualityData replaces the
 * displayed points under dataLock and schedules a debounced redraw. onDraw reads the same list
 * under that lock, maps each timestamp to an x position across the time window and each score to a
 * grid row, and then draws the grid, the line and the time axis.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.qualityChart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import app.resources.ResourceIds
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiLogData
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiUtil
import com.pelvaro.util.LogFacade
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone

class NetworkQualityChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * updateQualityData replaces this list wholesale; access it under dataLock.
     */
    val dataPoints = LinkedList<Pair<Long, CsiLogData>>() //data point for display purposes
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        .apply { timeZone = TimeZone.getDefault() }
    private val linePaint = Paint().apply {
        color = Color.parseColor("#3985FC")
        strokeWidth = 6f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    private val gridPaint = Paint().apply {
        color = Color.parseColor("#484848")
        strokeWidth = 1f
        isAntiAlias = true
    }
    private val labelPaint = Paint().apply {
        color = Color.parseColor("#A8A8A8")
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            12f,
            resources.displayMetrics
        )
        isAntiAlias = true
    }

    /**
     * Width of the widest of the five score labels, measured once. It sets the left padding so
     * that right-aligned labels end before the chart area.
     */
    private val maxYLabelWidth: Float by lazy {
        listOf(
            context.getString(ResourceIds.resourceIdE3),
            context.getString(ResourceIds.resourceIdG3),
            context.getString(ResourceIds.resourceIdF3),
            context.getString(ResourceIds.resourceIdH3),
            context.getString(ResourceIds.resourceIdD3)
        ).maxOf { labelPaint.measureText(it) }
    }

    val dataLock = Any()
    private val path = Path()

    val invalidateRunnable = Runnable { invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //set a specific height considering paddings and line height
        val fontMetrics = labelPaint.fontMetrics
        val lineHeight = fontMetrics.descent - fontMetrics.ascent
        val labelsHeight = lineHeight * 5
        val totalHeight = labelsHeight + 30 + 100
        val desiredHeight = totalHeight.toInt()

        val width = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = resolveSize(desiredHeight, heightMeasureSpec)

        setMeasuredDimension(width, height)
    }

    fun formatTime(timestamp: Long): String = timeFormat.format(Date(timestamp))

    fun scheduleInvalidate() {
        // Removing the pending post first means a burst of updates within 100ms produces a single
        // invalidate.
        removeCallbacks(invalidateRunnable)
        postDelayed(invalidateRunnable, 100) // 100ms delay
    }

    fun updateQualityData(newData: List<Pair<Long, CsiLogData>>) {
        synchronized(dataLock) {
            try {
                dataPoints.clear()
                dataPoints.addAll(newData)
                // Points older than 15 minutes are dropped; for example, with now at 1,000,000ms
                // the cutoff is 100,000ms.
                val cutoff = System.currentTimeMillis() - (15 * 60 * 1000)
                dataPoints.removeAll { it.first < cutoff }
            } catch (e: Exception) {
                LogFacade.logError("NetworkQualityChart", "Error updating quality data: ${e.message}")
            }
        }

        // A hidden view does not request a redraw.
        if (isShown) {
            scheduleInvalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (dataPoints.isEmpty()) return

        val width = width.toFloat()
        val height = height.toFloat()
        // Leaves a 15px gap between the label column and the chart.
        val paddingLeft = maxYLabelWidth + 15f
        val paddingRight = 30f
        val paddingBottom = 100f

        // Adjusting the chart's width and height
        val chartWidth = width - paddingLeft - paddingRight
        val chartHeight = height - paddingBottom

        canvas.drawColor(Color.TRANSPARENT)

        drawYAxis(canvas, chartHeight, paddingLeft, width, height)

        val currentTime = System.currentTimeMillis()
        val startTime = currentTime - (15 * 60 * 1000) // last 15 minutes
        path.reset()

        synchronized(dataLock) {
            var isFirst = true
            var lasty = 0f
            dataPoints.forEach { (time, csiData) ->
                val x =
                    paddingLeft + ((time - startTime).toFloat() / (currentTime - startTime).toFloat() * chartWidth)
                // A score of i lands on the i-th grid line drawn by drawYAxis. Score 0 sits 50px
                // above the bottom, and each step up adds chartHeight/4.
                val y = height - 50f - (csiData.score * chartHeight / 4)

                if (isFirst) {
                    path.moveTo(x, y)
                    isFirst = false
                } else {
                    path.lineTo(x, lasty)
                    path.lineTo(x, y)
                }
                lasty = y
            }
        }

        canvas.drawPath(path, linePaint)

        drawXAxis(canvas, startTime, currentTime, width, height)
    }

    fun drawYAxis(
        canvas: Canvas,
        chartHeight: Float,
        paddingLeft: Float,
        width: Float,
        height: Float
    ) {
        // Draws five rows for scores 0 to 4, from bottom to top, using the same y formula as the
        // data line.
        for (i in 0..4) {
            val y = height - 50f - (i * chartHeight / 4)
            val label = CsiUtil.getScoreLabel(i, context)
            labelPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(label, paddingLeft - 15f, y + 10f, labelPaint)
            canvas.drawLine(paddingLeft + 10f, y, width - 30f, y, gridPaint)
        }
    }

    fun drawXAxis(
        canvas: Canvas,
        startTime: Long,
        currentTime: Long,
        width: Float,
        height: Float
    ) {
        val startTimeOffset = maxYLabelWidth + 30 // Leave space of labels of Y Axis
        val availableWidth = width - 30f - startTimeOffset
        // Four labels split the window into thirds: 15, 10 and 5 minutes ago, and now.
        for (i in 0..3) {
            val x = startTimeOffset + (i * availableWidth / 3)
            val time = startTime + (i * (currentTime - startTime) / 3)
            val timeLabel = formatTime(time)
            labelPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(timeLabel, x, height - 50f + 46, labelPaint)
        }
    }

    companion object
}
