package com.pelvaro.hdx.client.util

import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.pelvaro.common.uihdx.util.PipController

// No-op PipController that hands out plain views; the other members keep the interface defaults.
open class PipControllerStub(private val context: Context) : PipController {
    var pictureInPictureActive: Boolean = false
    var isToolbarHidden: Boolean = false
    private var taskLabel: String? = null
    /**
     * Each call builds a new view, so callers never share one instance.
     */
    override fun getPipView(): View = View(context)
    override fun getScreenshotView(): ImageView = ImageView(context)
    override fun prepareForPip() {}
    override fun setPipParams(params: PictureInPictureParams) {}
    override fun setPipWidth(width: Int) {}
    /**
     * A zero offset leaves screenshot capture unshifted vertically.
     */
    override val captureOffsetY: Int
        get() = 0

    fun setTaskLabel(label: String) {
        taskLabel = label
    }

    /** Whether a task of this app still carries the label given to the PiP task. */
    fun checkPipTask(activityManager: ActivityManager): Boolean = findPipTask(activityManager) != null

    fun restoreTask(activityManager: ActivityManager) {
        findPipTask(activityManager)?.moveToFront()
    }

    private fun findPipTask(activityManager: ActivityManager): ActivityManager.AppTask? =
        activityManager.appTasks.firstOrNull { it.taskInfo.taskDescription?.label == taskLabel }
}
