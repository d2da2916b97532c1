/*
 * Walks a width-by-height region of a BitmapInfo's pixel array in tiles of at most tileSize
 * square, left to right and then row by row. Callers loop while hasNext, read index and tile size
 * for the current tile, then call advance, which records that tile's draw position and moves on.
 * After advance, getDrawX and getDrawY describe the tile just passed, not the next one.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection

class BitmapTileCursor(val bitmapInfo: BitmapInfo, val baseIndex: Int, val stride: Int, private val stepX: Float, private val stepY: Float, private val width: Int, private val height: Int, private val isWrap: Boolean, private val tileSize: Int) {
    private var offsetX = 0
    private var offsetY = 0

    val index: Int
        get() = baseIndex + offsetY * stride + offsetX

    val tileWidth: Int
        get() = if (width - offsetX <= tileSize) width - offsetX else tileSize

    val tileHeight: Int
        get() = if (height - offsetY <= tileSize) height - offsetY else tileSize

    private var mDrawX = stepX

    private var mDrawY = stepY

    fun getDrawX(): Float {
        return mDrawX
    }

    fun getDrawY(): Float {
        return mDrawY
    }

    fun getWidth(): Int {
        return width
    }

    fun getHeight(): Int {
        return height
    }

    fun isWrap(): Boolean {
        return isWrap
    }

    fun hasNext(): Boolean {
        return offsetY < height
    }

    fun skipToEnd() {
        offsetY = height
    }

    /**
     * Example: width 300 with tileSize 128 gives offsetX 0, 128 and 256 with widths 128, 128 and
     * 44. 256 plus 44 equals 300, so the cursor moves to the next row.
     */
    fun advance() {
        mDrawX = stepX + offsetX
        mDrawY = stepY + offsetY
        offsetX += tileWidth
        if (offsetX == width) {
            offsetX = 0
            offsetY += tileHeight
        }
    }

    fun reset() {
        offsetX = 0
        offsetY = 0
    }
}
