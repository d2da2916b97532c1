/*
 * Holds a bitmap's fixed size beside the session size it was made for, plus a list of pending
 * recyclable bitmaps. The two match methods check whether a canvas or a requested size still fits
 * that session size, and they log an error when it does not.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection

import android.graphics.Canvas
import com.pelvaro.util.LogFacade
import app.geometry.Size

class IcaBitmap(val bitmapWidth: Int,
                val bitmapHeight: Int,
                sessionWidth: Int,
                sessionHeight: Int) {
    var sessionWidth: Int = sessionWidth
        private set
    var sessionHeight: Int = sessionHeight
        private set
    /**
     * The list is exposed mutably, so callers add and drain entries directly, and isPendingEmpty
     * reads it live.
     */
    val pendingRects: MutableList<RecyclableBitmap> = ArrayList()

    val isPendingEmpty: Boolean
        get() = pendingRects.isEmpty()

    fun matchesCanvasSize(canvas: Canvas): Boolean {
        // Sizes are compared after integer halving, so they may differ in the lowest bit: a
        // 1281-wide canvas matches a 1280-wide session because both give 640. A zero session width
        // or height never matches.
        val result = sessionWidth != 0 && sessionHeight != 0 && canvas.width / 2 == sessionWidth / 2 && canvas.height / 2 == sessionHeight / 2
        if (!result) {
            LogFacade.logError("ICABitmap", "Resizing - matchCanvasSize mismatch: expectedWidth=" + canvas.width + ", expectedHeight=" + canvas.height + ", sessionWidth=" + sessionWidth + ", sessionHeight=" + sessionHeight)
        }
        return result
    }

    @Suppress("SpellCheckingInspection")
    fun matchesSessionSize(size: Size): Boolean {
        // Uses the same halved comparison as matchesCanvasSize, so a 1079-high size matches a
        // 1078-high session because both halve to 539.
        val result = sessionWidth != 0 && sessionHeight != 0 && size.width / 2 == sessionWidth / 2 && size.height / 2 == sessionHeight / 2
        if (!result) {
            LogFacade.logError("ICABitmap", "Resizing - matchSessionSize mismatch: expectedWidth=" + size.width + ", expectedHeight=" + size.height + ", sessionWidth=" + sessionWidth + ", sessionHeight=" + sessionHeight)
        }
        return result
    }

    companion object {
    }

}
