/*
 * Collects monitor layout data: screen count, primary display id and per-monitor rectangles.
 * getMonitorLayoutInfo creates a fresh display helper and stores it statically before
 * getMonitorsInfoArr reads it. Calling getMonitorsInfoArr before any helper is created throws
 * NullPointerException from `!!`.
 */
package com.pelvaro.client.module.vd.thinwire.two

import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.media.MediaRouter
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect
import com.pelvaro.util.DisplayScreenHelper
import com.pelvaro.util.DisplayScreenProvider

class MultiMonitorHelper {
    companion object {
        private var ctxDisplayScreenHelper: DisplayScreenProvider? = null

        @JvmStatic
        fun getCtxDisplayScreenHelperInstance(context: Context): DisplayScreenProvider {
            val AppCtx = context.applicationContext
            ctxDisplayScreenHelper = DisplayScreenHelper(
                AppCtx,
                context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter,
                context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            )
            return ctxDisplayScreenHelper as DisplayScreenHelper
        }

        @JvmStatic
        fun getMonitorLayoutInfo(context: Context, isDensityDpiChanged: Boolean): MonitorLayoutInfo {
            val ctxDisplayScreenHelperInstance = getCtxDisplayScreenHelperInstance(context)
            // Screen count and primary display id are truncated to Byte. The arguments are
            // evaluated left to right, after the helper above has been stored.
            return MonitorLayoutInfo(
                ctxDisplayScreenHelperInstance.getScreens().size.toByte(),
                ctxDisplayScreenHelperInstance.getPrimaryScreenDisplayId().toByte(),
                getMonitorsInfoArr(isDensityDpiChanged)
            )
        }

        @JvmStatic
        fun getMonitorsInfoArr(isDensityDpiChanged: Boolean): Array<MonitorInfo?> {
            val rectTotal = ctxDisplayScreenHelper!!.getMonitorRects()
            val rectWork = ctxDisplayScreenHelper!!.getMonitorRects()
            // The null array only supplies indices 0 until rectTotal.size, and each slot is
            // replaced by a real MonitorInfo. rectWork must be at least as long as rectTotal.
            return arrayOfNulls<MonitorInfo>(rectTotal.size).mapIndexed() { i, monitorInfo ->
                val rectT: Rect = rectTotal[i]
                val rectW: Rect = rectWork[i]

                // Mirrors DpiHelper.adjustSessionSizeAfterDensityDpiChanged: layout mode 3 grows
                // each rect's right edge by one pixel, and other modes grow the bottom. The Rects
                // are modified in place.
                if (isDensityDpiChanged) {
                    if (DisplayScreenHelper.getLayoutMode() == 3) {
                        rectT.right++
                        rectW.right++
                    } else {
                        rectT.bottom++
                        rectW.bottom++
                    }
                }

                MonitorInfo(
                    TwiRect(rectT),
                    TwiRect(rectW)
                )
            }.toTypedArray<MonitorInfo?>()
        }
    }
}
