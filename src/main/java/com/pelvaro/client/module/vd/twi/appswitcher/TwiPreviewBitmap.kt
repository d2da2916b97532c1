/*
 * Keeps a preview bitmap's bytes and its width and height; the byte-array constructor copies the
 * given bytes into a fresh stream.
 */
package com.pelvaro.client.module.vd.twi.appswitcher

import java.io.ByteArrayOutputStream
import java.io.IOException

class TwiPreviewBitmap {
    var previousBitmapData: ByteArrayOutputStream = ByteArrayOutputStream()

    var width = 0

    var height = 0

    @Throws(IOException::class)
    constructor(previousBitmapData: ByteArray, width: Int, height: Int) {
        // The stream is new here, so afterwards it holds exactly these bytes.
        this.previousBitmapData.write(previousBitmapData)
        this.width = width
        this.height = height
    }

    constructor() {}
}
