/*
 * Caches every frame it draws so the last one can be redrawn scaled during a resize. drawFrame
 * stores each non-null frame in the shared cache, releasing the previous slices, and renderToCache
 * then records context and canvas size without clearing that bitmap. Stop and abort only log, and
 * tryDrawBitmap returns null, so the fullscreen probe never runs the stop action.
 */
package com.pelvaro.hdx.client.gui.resizingExperience

import android.graphics.Canvas
import android.graphics.Paint
import com.pelvaro.hdx.client.gui.sessionUiConnection.BitmapTileCursor
import com.pelvaro.hdx.client.gui.sessionUiConnection.IcaBitmap
import com.pelvaro.hdx.client.gui.sessionUiConnection.IcaBitmapReader
import com.pelvaro.util.LogFacade

class AutoCachePainter : ManualCachePainter() {
    init { cache.setLogTag("${cache.getLogTag()}-AutoCache") }
    private val painterName = "ICABitmapAutoCachePainter"

    override fun getName(): String {
        return painterName
    }

    override fun renderToCache(canvas: Canvas?, bitmapContext: BitmapTileCursor?) {
        // Unlike the base version, the bitmap stays, since drawFrame stored it just before this
        // runs after a successful draw.
        cache.prepareIfValid(bitmapContext!!, canvas!!)
    }

    override fun stopResizing() {
        LogFacade.debug(getName(), "Resizing - skip stop resizing")
    }

    override fun abortResizing() {
        LogFacade.debug(getName(), "Resizing - skip abort resizing")
    }

    override fun tryDrawBitmap(
        frameSource: IcaBitmapReader?,
        bitmapContext: BitmapTileCursor?,
        canvas: Canvas?,
        successAction: Runnable,
    ): IcaBitmap? {
        return null
    }

    override fun drawFrame(canvas: Canvas, icaBitmap: IcaBitmap?, paint: Paint?): Boolean {
        if (icaBitmap == null) {
            return false
        }
        drawBitmaps(canvas, icaBitmap, paint)
        cache.replaceBitmap(icaBitmap)
        return true
    }
}
