/*
 * Wraps ResizingController2 so its getters and setters run under one lock with logging, and adds a
 * delayed visual-ready step before a resize is stopped. applyFlag with isVisualReady false stops
 * at once through onStopResizing. With true, it stamps visualReadyTime once and schedules
 * handleTimeout after RESIZING_TIMEOUT. handleTimeout runs onVisualReadyTimeout only while the
 * stamp is set, the base still reports resizing and 1 s has passed. onStopResizing forwards the
 * flag to the base, resets the stored size and notifies resizingHost.onEvent, while resetResizing
 * cancels the wait and calls onFinished.
 */
package com.pelvaro.hdx.client.gui.resizingExperience

import app.geometry.Size
import com.pelvaro.hdx.client.util.BooleanSource
import com.pelvaro.util.LogFacade

class ResizingExperienceContext(resizingHost: ResizingEventSink) : ResizingController2() {
    private val resizingHost: ResizingEventSink

    /*
     * Time at which the surface was reported visually ready; 0 while no
     * visual-ready timeout is pending.
     */
    private var visualReadyTime: Long = 0
    private val lock = Any()
    /**
     * Reads the base isResizing directly, bypassing the locked override; this is the condition the
     * visual-ready check requires.
     */
    private var resizingCompleteCondition: () -> Boolean =
        { super.isResizing() }

    init {
        this.resizingHost = resizingHost
    }

    private fun handleTimeout(condition: BooleanSource, timeout: Long, r: Runnable) {
        synchronized(lock) {
            LogFacade.logVerbose(
                TAG,
                "Resizing - handleTimeout started, condition: " + condition.asBoolean
                        + ", visualReadyTime: " + visualReadyTime
            )

            // A visualReadyTime of 0 means the wait was cancelled by applyFlag(false) or
            // resetResizing, so a stale timer does nothing; if the condition is false, the stamp
            // is cleared so a later visual-ready report can schedule again.
            if (visualReadyTime <= 0 ||
                !checkTimeout.invoke(condition, timeout, visualReadyTime, TAG)
            ) {
                if (!condition.asBoolean) visualReadyTime = 0
                LogFacade
                    .logVerbose(
                        TAG,
                        "Resizing - handleTimeout, condition: " + condition.asBoolean
                                + ", visualReadyTime: " + visualReadyTime
                    )
                return
            }
            // Example: stamped at 2000, a timer at 3000 gives a span of 1001, which is at least
            // 1000; with resizing still true, the stamp is cleared before onVisualReadyTimeout
            // runs.
            visualReadyTime = 0
            r.run()
        }
    }

    fun scheduleTimeout(timeout: Long, condition: BooleanSource, r: Runnable) {
        LogFacade.logVerbose(
            TAG,
            "Resizing - handleTimeout triggered, condition: " + condition.asBoolean
                    + ", visualReadyTime: " + visualReadyTime
        )
        timeoutRunner.invoke(
            timeout,
            Runnable { handleTimeout(condition, timeout, r) }
        )
    }

    private fun invokeCondition(condition: () -> Boolean): Boolean {
        return condition.invoke()
    }

    private fun onVisualReadyTimeout(resizingSurfaceKey: String) {
        onStopResizing(resizingSurfaceKey, true)
    }

    fun onStopResizing(resizingSurfaceKey: String, isVisualReady: Boolean) {
        LogFacade.logInfo(
            TAG, "Resizing - onStopResizing, isVisualReady: " + isVisualReady +
                    ", resizingSurfaceKey: " + resizingSurfaceKey + ", mResizingType: " + getResizingType() +
                    ", mExpectedSize: " + getListener().width + " x " + getListener().height
        )
        // Calls the base applyFlag rather than this class's override, which would call back into
        // onStopResizing or schedule another timeout.
        super.applyFlag(resizingSurfaceKey, isVisualReady)
        // Replaces the stored size with a default Size before the host receives the event.
        super.setListener(Size())
        resizingHost.onEvent(resizingSurfaceKey)
    }

    override fun setListener(value: Size) {
        LogFacade.logInfo(
            TAG, "Resizing - set expectedSize: " + value.width + " x " + value.height
        )
        synchronized(lock) {
            super.setListener(value)
        }
    }

    override fun setResizingType(resizingType: ResizingType) {
        LogFacade
            .logInfo(TAG, "Resizing - startResizing with type: $resizingType")

        synchronized(lock) {
            super.setResizingType(resizingType)
        }
    }

    override fun isResizing(): Boolean {
        synchronized(lock) {
            return super.isResizing()
        }
    }

    override fun applyFlag(resizingSurfaceKey: String, isVisualReady: Boolean) {
        // The lock's monitor is reentrant, so the locked getListener calls made by onStopResizing
        // inside this block do not deadlock.
        synchronized(lock) {
            if (!isVisualReady) {
                visualReadyTime = 0
                onStopResizing(resizingSurfaceKey, false)
                return
            }
            // A wait is already pending; repeated visual-ready reports keep the first stamp and
            // add no timer.
            if (visualReadyTime > 0) {
                return
            }
            visualReadyTime = System.currentTimeMillis()
            // Timeout for visual ready
            scheduleTimeout(
                RESIZING_TIMEOUT,
                BooleanSource { invokeCondition(resizingCompleteCondition) },
            ) { onVisualReadyTimeout(resizingSurfaceKey) }
        }
    }

    override fun getListener(): Size {
        synchronized(lock) {
            return super.getListener()
        }
    }

    override fun canResize(expectedWidth: Int, expectedHeight: Int): Boolean {
        synchronized(lock) {
            val res = super.canResize(expectedWidth, expectedHeight)
            LogFacade.logVerbose(
                TAG, "Resizing - match expected size: " + res +
                        ", expectedSize: " + getListener().width + " x " + getListener().height
            )
            return res
        }
    }

    override fun resetResizing() {
        // Clears any pending visual-ready wait so its timer does nothing, then tells the host that
        // resizing finished.
        visualReadyTime = 0
        resizingHost.onFinished()
    }

    companion object {
        private const val TAG = "ResizingExperienceContext"
        private const val RESIZING_TIMEOUT = 1000L

        var timeoutRunner: (Long, Runnable) -> Boolean = ResizingUtil.invokeTimeoutRunner
        private var checkTimeout: (BooleanSource, Long, Long, String) -> Boolean =
            ResizingUtil.checkTimeout
    }
}
