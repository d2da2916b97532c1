package canvas

import android.graphics.Bitmap
import android.graphics.Rect
import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenService
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess
import scaling.ScaleUtils

/**
 * Frames of the host session for the extended screen: the part of the session frame buffer that
 * lies on the extended display (ScaleUtils.getScreenRect()).
 */
class FrameSource {
    val bitmapReader = BitmapReader()

    /**
     * Asks the extended screen process to fetch a new frame.
     */
    fun invalidate() {
        ExtendedScreenService.finishResizeSafely()
    }

    class BitmapReader {
        /**
         * Copies the extended display's area out of the canvas frame buffer; null while the canvas
         * has no pixels or the area lies outside the frame.
         */
        fun renderBitmap(canvas: MobileSessionCanvas, viewport: ViewportAccess): Bitmap? {
            val flipChain = canvas.flipChain
            val frame = flipChain.beginDraw(false)
            try {
                val pixels = frame.basePixels ?: return null
                val area = Rect(ScaleUtils.getScreenRect())
                if (!area.intersect(0, 0, frame.width, frame.height) || area.isEmpty) {
                    return null
                }
                return Bitmap.createBitmap(pixels, area.top * frame.width + area.left, frame.width,
                    area.width(), area.height(), Bitmap.Config.ARGB_8888)
            } finally {
                flipChain.endDraw()
            }
        }
    }
}
