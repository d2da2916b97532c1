/*
 * Wraps an Android Bitmap with a fixed draw position and takes the instance lock around both
 * recycling and drawing. A draw therefore checks isRecycled under the same lock that recycle
 * holds. After recycle or release the field is null, and draw and drawScaled do nothing.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.pelvaro.util.LogFacade

open class RecyclableBitmap(open var bitmap: Bitmap?, open val x: Float, open val y: Float) {

    fun recycle() {
        synchronized(this) {
            bitmap?.recycle()
            bitmap = null
        }
    }

    /**
     * 图片绘制
     */
    fun draw(canvas: Canvas, paint: Paint) {
        // Reads the field once into a local, so the null check and the draw use the same reference
        // even if recycle clears the field meanwhile. isRecycled then catches a bitmap that was
        // recycled in between.
        val bitmap = this.bitmap
        if (bitmap != null) {
            synchronized(this) {
                if (!bitmap.isRecycled) {
                    canvas.drawBitmap(bitmap, x, y, paint)
                } else {
                    LogFacade.e("ICABitmapDrawable", "Bitmap is recycled, not drawing")
                }
            }
        }
    }

    fun drawScaled(canvas: Canvas, paint: Paint, scalex: Float, scaley: Float) {
        val bitmap = this.bitmap
        if (bitmap != null) {
            synchronized(this) {
                if (!bitmap.isRecycled) {
                    drawResized(canvas, paint, bitmap.width * scalex, bitmap.height * scaley, x, y)
                }
            }
        }
    }

    /**
     * 调整图片大小绘图
     */
    fun drawResized(canvas: Canvas, paint: Paint, desiredWidth: Float, desiredHeight: Float, left: Float, top: Float) {
        // Creates a new scaled copy on every call with filtering off. The desired sizes are
        // truncated toward zero, and a null bitmap throws here.
        val bitmapScaled = Bitmap.createScaledBitmap(bitmap!!, desiredWidth.toInt(), desiredHeight.toInt(), false)
        canvas.drawBitmap(bitmapScaled, left, top, paint)
    }

    open fun release() {
        recycle()
    }
}
