/*
 * Paints session frames and keeps one frame in a BitmapCache for redrawing during a resize. In
 * fullscreen mode paintFrame fills the cache once, probes each new frame for readiness through
 * tryDrawBitmap, and draws the cached bitmap scaled to the canvas; otherwise it draws the live
 * frame and lets renderToCache reset the cache. The one-shot stop action and the ready listener
 * persist across frames: stopResizing and the first ready result disarm them, and cacheBitmap
 * rearms both.
 */
package com.pelvaro.hdx.client.gui.resizingExperience

import android.graphics.Canvas
import android.graphics.Paint
import app.geometry.Size
import com.pelvaro.hdx.client.gui.sessionUiConnection.BitmapInfo
import com.pelvaro.hdx.client.gui.sessionUiConnection.BitmapPainterFactory
import com.pelvaro.hdx.client.gui.sessionUiConnection.BitmapTileCursor
import com.pelvaro.hdx.client.gui.sessionUiConnection.IcaBitmap
import com.pelvaro.hdx.client.gui.sessionUiConnection.IcaBitmapReader
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.util.LogFacade
import session.GuiSessionGate
import java.util.function.Consumer

open class ManualCachePainter : BitmapPainterFactory.DefaultBitmapPainter() {
    private val name = "ICABitmapManualCachePainter"
    private val stopAction = Runnable { LogFacade.info(getName(), "Resizing - stop resizing") }
    /**
     * Fires once: stopResizing replaces it with an empty Runnable, and only cacheBitmap restores
     * the logging action.
     */
    private var currentStopAction = stopAction
    val cache = BitmapCache()
    /**
     * Logs every result it receives; only cacheBitmap puts this callback back after it has
     * disarmed itself.
     */
    private val visualReadyCallback: Consumer<Boolean> =
        Consumer { b: Boolean ->
            LogFacade.debug(getName(), "Resizing - check visual ready: $b")
            if (b) {
                // Once the visual is ready, further checks are ignored
                readyListener = Consumer {}
            }
        }
    private var readyListener: Consumer<Boolean> = visualReadyCallback

    open fun getName(): String {
        return name
    }

    private fun isFullScreenH264Enabled(): Boolean {
        return SessionUiController.getInstance().isFullscreen()
    }

    /**
     * Tests whether resizing is active, not the fullscreen state; if so the cached bitmap is
     * released and paintFrame returns true without drawing anything.
     */
    private fun clearCacheIfFullScreen(): Boolean {
        if (SessionUiController.getInstance().isResizingActive()) {
            LogFacade.debug(getName(), "Resizing - Clear cached bitmap, FullScreenH264 is enabled")
            cache.clearBitmap()
            return true
        }
        return false
    }

    fun drawOrFallback(
        canvas: Canvas?,
        icaBitmap: IcaBitmap?,
        paint: Paint?,
        successAction: Runnable,
        failAction: Runnable,
    ): Boolean {
        val success = drawFrame(canvas, icaBitmap, paint)
        if (success) {
            successAction.run()
        } else {
            failAction.run()
        }
        return success
    }

    /**
     * icaBitmap must be non-null. A RuntimeException from one slice is logged with its offsets and
     * skipped, so the other slices still draw.
     */
    fun drawBitmaps(
        canvas: Canvas,
        paint: Paint,
        icaBitmap: IcaBitmap?,
        widthScale: Float,
        heightScale: Float,
    ) {
        canvas.let {
            for (slice in icaBitmap!!.pendingRects) {
                try {
                    LogFacade.debug(getName(), "Resizing - Draw bitmap with widthScale: $widthScale, heightScale: $heightScale")
                    slice.drawScaled(it, paint, widthScale, heightScale)
                } catch (ex: RuntimeException) {
                    val error = "offsetX:" + slice.x + ";  offsetY:" + slice.y
                    LogFacade.info("drawBitmap Critical Err", "$error, exception: ${ex.message}")
                }
            }
        }
    }

    /**
     * Draws unscaled when the recorded canvas size equals the current one, otherwise stretched by
     * current over recorded: recorded 1000 x 500 on a 2000 x 750 canvas gives scales 2.0 and 1.5.
     * Only an empty cache fails.
     */
    fun drawCachedBitmap(
        canvas: Canvas,
        paint: Paint,
        failAction: Runnable,
    ): Boolean {
        if (cache.isBitmapEmpty()) {
            LogFacade.debug(getName(), "Resizing - Draw cached bitmap, cached bitmap is null")
            failAction.run()
            return false
        }
        if (cache.matchesCanvas(canvas)) {
            LogFacade.debug(getName(), "Resizing - Draw cached bitmap, cached bitmap is matched with canvas")
            drawBitmaps(canvas, cache.getBitmap(), paint)
            return true
        }
        drawBitmaps(
            canvas,
            paint,
            cache.getBitmap(),
            cache.widthScaleFor(canvas),
            cache.heightScaleFor(canvas),
        )
        return true
    }

    /**
     * Runs after a live frame draws: records context and canvas size for images above 1 x 1, then
     * drops the bitmap so a later fullscreen paint rebuilds it.
     */
    open fun renderToCache(
        canvas: Canvas?,
        bitmapContext: BitmapTileCursor?,
    ) {
        cache.prepareIfValid(bitmapContext!!, canvas!!)
        cache.clearBitmap()
    }

    /**
     * && binds tighter than ||, so a canvas-size match counts only outside ExtendedScreenHost,
     * while a session-size match always counts.
     */
    fun isBitmapUsable(
        icaBitmap: IcaBitmap,
        canvas: Canvas,
    ): Boolean {
        val expectedSize: Size = SessionUiController.getInstance().displaySize
        return (
            icaBitmap.matchesSessionSize(expectedSize) ||
                SessionUiController.getInstance().resizingType != ResizingType.ExtendedScreenHost &&
                icaBitmap.matchesCanvasSize(canvas)
        )
    }

    /**
     * Each call sets the resizing mode to true; the log action runs only on the first call.
     */
    open fun stopResizing() {
        currentStopAction.run()
        currentStopAction = Runnable {}
        SessionUiController.getInstance().setResizingMode(label, true)
    }

    override fun isValidBitmap(bitmapInfo: BitmapInfo?): Boolean {
        return (
            super.isValidBitmap(bitmapInfo) ||
                isFullScreenH264Enabled() && hasCachedBitmap() ||
                GuiSessionGate.isEnabled()
        )
    }

    override fun paintFrame(
        canvas: Canvas,
        paint: Paint,
        frameSource: IcaBitmapReader?,
        bitmapContext: BitmapTileCursor,
    ): Boolean {
        if (isFullScreenH264Enabled()) {
            if (clearCacheIfFullScreen()) {
                return true
            }
            // A failed fill aborts resizing and makes this frame report false.
            if (isCacheEmpty()) {
                if (!cacheBitmap(frameSource, bitmapContext, Runnable { abortResizing() })) {
                    return false
                }
            } else {
                // Only probes readiness and may run stopResizing; the returned frame is discarded
                // and the cached bitmap is drawn instead.
                tryDrawBitmap(frameSource, bitmapContext, canvas, Runnable { stopResizing() })
            }
            return drawCachedBitmap(canvas, paint, Runnable { abortResizing() })
        }
        return drawOrFallback(
            canvas,
            buildFrame(frameSource, bitmapContext),
            paint,
            Runnable { renderToCache(canvas, bitmapContext) },
            Runnable { abortResizing() },
        )
    }

    open fun abortResizing() {
        LogFacade.info(getName(), "Resizing - abort resizing")
        SessionUiController.getInstance().setResizingMode(label, false)
    }

    fun hasCachedBitmap(): Boolean {
        return cache.isPrepared() && !cache.isBitmapEmpty()
    }

    /**
     * Needs a prepared cache. Hands the live context's pixels to the cached cursor, resets it and
     * builds the frame with the base buildFrame; a frame with no pending rects clears those pixels
     * and fails.
     */
    fun cacheBitmap(
        frameSource: IcaBitmapReader?,
        bitmapContext: BitmapTileCursor,
        failAction: Runnable,
    ): Boolean {
        // Rearmed before any early return, so every attempt starts a new readiness cycle.
        currentStopAction = stopAction
        readyListener = visualReadyCallback
        if (!cache.isPrepared()) {
            failAction.run()
            return false
        }
        cache.uploadPixels(bitmapContext.bitmapInfo.pixels)
        val frame = super.buildFrame(frameSource, cache.getBitmapContext())
        if (frame.isPendingEmpty) {
            LogFacade.info(getName(), "Resizing - cacheBitmap, bitmap is empty")
            cache.clearBitmapContext()
            failAction.run()
            return false
        }
        LogFacade.debug(
            getName(),
            "Resizing - cacheBitmap success, size: ${frame.bitmapWidth} x ${frame.bitmapHeight}, session size: ${frame.sessionWidth} x ${frame.sessionHeight}",
        )
        cache.setBitmap(frame!!)
        return true
    }

    fun isCacheEmpty(): Boolean {
        return cache.isBitmapEmpty()
    }

    open fun tryDrawBitmap(
        frameSource: IcaBitmapReader?,
        bitmapContext: BitmapTileCursor?,
        canvas: Canvas?,
        successAction: Runnable,
    ): IcaBitmap? {
        val icaBitmap = buildFrame(frameSource, bitmapContext)
        if (checkAndNotify(icaBitmap, canvas)) {
            successAction.run()
            return icaBitmap
        }
        return null
    }

    /**
     * Every call notifies readyListener, a null frame as false; && then skips isBitmapUsable, so
     * canvas may be null only when there is no frame.
     */
    fun checkAndNotify(
        icaBitmap: IcaBitmap?,
        canvas: Canvas?,
    ): Boolean {
        val usable = icaBitmap != null && isBitmapUsable(icaBitmap, canvas!!)
        readyListener.accept(usable)
        return usable
    }
}
