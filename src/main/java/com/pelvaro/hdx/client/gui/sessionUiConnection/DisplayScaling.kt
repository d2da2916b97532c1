/*
 * Fits a renderer's viewport to a display: the zoom factor is the display width divided by the
 * current session width, and the replacement viewport uses the display size for every size field.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection

import android.graphics.Point
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo

class DisplayScaling {

    companion object Factory {
        fun scaleViewport(canvas: ViewportRenderer, displaySize: Point) {
            val width = displaySize.x
            val height = displaySize.y
            val rectangle = canvas.viewport.sessionSize
            val factor = computeScale(displaySize, rectangle)
            canvas.viewport = ViewportInfo(4, 0, 0, width, height, width, height, 0, 0, width, height, factor)
        }

        /**
         * Only widths are used, so a 1920-pixel display over a 1280-wide session gives 1920 / 1280
         * = 1.5 whatever the heights are.
         */
        private fun computeScale(p: Point, rectangle: ViewportInfo.ImmutableRect): Float {
            return 1f * p.x / rectangle.width()
        }
    }
}
