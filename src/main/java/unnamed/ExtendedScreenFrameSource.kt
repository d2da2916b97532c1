/*
 * IcaBitmapReader that serves frames from the extended screen service client instead of decoding
 * them. openFrame returns an empty BitmapInfo and decodeFrame returns one shared cursor.
 * createDecoder calls skipToEnd on that cursor, fetches the client's bitmap, records its size in
 * the cursor and wraps it in a RecyclableBitmap. close resets the cursor.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenServiceClient
import com.pelvaro.hdx.client.gui.sessionUiConnection.BitmapInfo
import com.pelvaro.hdx.client.gui.sessionUiConnection.BitmapTileCursor
import com.pelvaro.hdx.client.gui.sessionUiConnection.IcaBitmapReader
import com.pelvaro.hdx.client.gui.sessionUiConnection.RecyclableBitmap
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess

class ExtendedScreenFrameSource(private val extendedScreenServiceClient: ExtendedScreenServiceClient) :
    IcaBitmapReader {
    override fun close() {
        frameInfo.reset()
    }

    override fun createDecoder(canvas: BitmapTileCursor?): RecyclableBitmap {
        frameInfo.skipToEnd()
        val bitmap: Bitmap? = extendedScreenServiceClient.getBitmap()
        // A null bitmap leaves the cursor's size unchanged but is still wrapped and returned.
        bitmap?.run {
            frameInfo.bitmapInfo.setSize(width, height)
        }
        return RecyclableBitmap(bitmap, 0f, 0f)
    }

    override fun decodeFrame(
        icaBitmapInfo: BitmapInfo,
        canvas: Canvas,
        rect: Rect,
        icaBitmapEntries: Int,
        viewportContainer: ViewportAccess,
        first: Boolean,
        compressionLevel: Int
    ): BitmapTileCursor {
        return frameInfo
    }

    /**
     * Declared before frameInfo because property initializers run in declaration order; swapping
     * them would hand the cursor a null BitmapInfo.
     */
    private val emptyBitmapInfo =
        BitmapInfo(IntArray(0), 0, 0, 0, 0)

    //The bitmapInfo starts without a valid size. The size is set once createDecoder
    //fetches the first bitmap from the extended screen client.
    private val frameInfo =
        BitmapTileCursor(
            emptyBitmapInfo, 0, 0, 0f, 0f,
            2,
            2,
            true,
            0
        )

    override fun openFrame(
        bitmapInfo: ViewportInfo?,
        firstMessage: Boolean
    ): BitmapInfo {
        return emptyBitmapInfo
    }
}
