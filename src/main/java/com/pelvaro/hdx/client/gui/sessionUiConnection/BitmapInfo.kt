/*
 * Holds a pixel buffer with the size it was rendered at and the session size it should match.
 * Callers use matchSessionSize to check whether the buffer still fits the session before relying
 * on its layout.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection

import com.pelvaro.util.LogFacade

class BitmapInfo(var pixels: IntArray?, imageWidth: Int, imageHeight: Int, sessionWidth: Int, sessionHeight: Int) {
    var imageWidth: Int = imageWidth
        private set
    var imageHeight: Int = imageHeight
        private set
    var sessionWidth: Int = sessionWidth
        private set
    var sessionHeight: Int = sessionHeight
        private set

    /**
     * Sets the image and session sizes to the same pair, so matchSessionSize returns true until
     * the fields change again.
     */
    fun setSize(x: Int, y: Int) {
        this.imageWidth = x
        this.imageHeight = y
        sessionWidth = x
        sessionHeight = y
    }

    fun matchSessionSize(): Boolean {
        val result = imageWidth == sessionWidth && imageHeight == sessionHeight
        if (!result)
            LogFacade.e("ICABitmapInfo", "matchSessionSize mismatch: imageWidth=" + imageWidth + ", imageHeight=" +
                            imageHeight + ", sessionWidth=" + sessionWidth + ", sessionHeight=" + sessionHeight + ", normal for resizing")
        return result
    }
}
