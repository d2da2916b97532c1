/*
 * Holds what a painter needs to redraw a frame during a resize: a tile cursor, the canvas size
 * recorded with it, and a cached bitmap. prepare must run before isPrepared can be true and before
 * uploadPixels or clearBitmapContext, which throw through !! while no cursor is stored. The scale
 * methods compare a new canvas with the recorded size.
 */
package com.pelvaro.hdx.client.gui.resizingExperience

import android.graphics.Canvas
import com.pelvaro.hdx.client.gui.sessionUiConnection.BitmapTileCursor
import com.pelvaro.hdx.client.gui.sessionUiConnection.IcaBitmap
import com.pelvaro.util.LogFacade

class BitmapCache() {
    private var bitmapContext: BitmapTileCursor? = null
    private var cachedWidth: Int = 0
    private var cachedHeight: Int = 0
    private var bitmap: IcaBitmap? = null
    private var logTag: String = "ResizingCache"

    fun setLogTag(logTag: String) {
        this.logTag = logTag
    }

    fun getLogTag(): String {
        return logTag
    }

    fun getBitmapContext(): BitmapTileCursor? {
        return bitmapContext
    }

    fun recordCanvasSize(canvas: Canvas) {
        cachedWidth = canvas.width
        cachedHeight = canvas.height
    }

    fun prepare(bitmapContext: BitmapTileCursor, canvas: Canvas) {
        this.bitmapContext = bitmapContext
        // Runs after the field is set because it reads that field; it nulls the pixels on the very
        // cursor the caller passed in.
        clearBitmapContext()
        recordCanvasSize(canvas)
    }

    fun getBitmap(): IcaBitmap? {
        return bitmap
    }

    fun setBitmap(bitmap: IcaBitmap) {
        this.bitmap = bitmap
    }

    fun isPrepared(): Boolean {
        LogFacade.debug(logTag, "Resizing - isPrepared: cachedBitmapContext=${this.bitmapContext != null}, cachedCanvasWidth=$cachedWidth"
                +", cachedCanvasHeight=$cachedHeight"
        )
        return this.bitmapContext != null && cachedWidth > 0 && cachedHeight > 0
    }

    fun isBitmapEmpty(): Boolean {
        return bitmap == null
    }

    fun widthScaleFor(canvas: Canvas): Float {
        // A canvas 1920 wide over a recorded 1280 gives 1.5; with nothing recorded the float
        // division yields a non-finite value instead of throwing.
        return canvas.width * 1.0f / cachedWidth
    }

    fun heightScaleFor(canvas: Canvas): Float {
        return canvas.height * 1.0f / cachedHeight
    }

    fun uploadPixels(pixels: IntArray?) {
        bitmapContext!!.bitmapInfo.pixels = pixels
        bitmapContext!!.reset()
    }

    fun replaceBitmap(bitmap: IcaBitmap) {
        recycleBitmap()
        setBitmap(bitmap)
    }

    fun matchesCanvas(canvas: Canvas): Boolean {
        return cachedWidth == canvas.width && cachedHeight == canvas.height
    }

    fun clearBitmap() {
        if (bitmap != null) {
            LogFacade.debug(logTag, "Resizing - clear cached bitmap")
            recycleBitmap()
            bitmap = null
        }
    }

    fun clearBitmapContext() {
        bitmapContext!!.bitmapInfo.pixels = null
    }

    fun recycleBitmap() {
        // Releases each pending slice but keeps the reference; clearBitmap nulls it afterwards and
        // replaceBitmap overwrites it.
        if (bitmap != null) for (slice in bitmap!!.pendingRects) slice.release()
    }

    fun prepareIfValid(bitmapContext: BitmapTileCursor, canvas: Canvas) {
        // Both sides must exceed 1 pixel; a 1 x 1 image leaves the earlier cursor and recorded
        // size untouched.
        if (bitmapContext.bitmapInfo.imageWidth > 1 && bitmapContext.bitmapInfo.imageHeight > 1) {
            prepare(bitmapContext, canvas)
        }
    }
}
