package com.pelvaro.sdk.webcam.entities

import android.media.Image
import java.nio.ByteBuffer

/**
 * Holds the Y, U and V planes of an image together with their row strides and the image size.
 */
class YuvFrame {
    /**
     * These are lateinit, so size() or asArray() before any fill throws
     * UninitializedPropertyAccessException.
     */
    lateinit var y: ByteBuffer
        private set
    var yStride = 0
        private set
    lateinit var u: ByteBuffer
        private set
    var uStride = 0
        private set
    lateinit var v: ByteBuffer
        private set
    var vStride = 0
        private set
    var width = 0
        private set
    var height = 0
        private set

    /**
     * Method to fill image frame from buffer.
     *
     * @param y Luminence component from an Y U V image
     * @param u cbrominence.
     * @param v chrominence.
     * @param yStride Y plane row stride
     * @param uStride U plane row stride
     * @param vStride V plane row stride
     * @param width image width in pixels.
     * @param height image height in pixels.
     */
    fun fill(
        y: ByteBuffer,
        u: ByteBuffer,
        v: ByteBuffer,
        yStride: Int,
        uStride: Int,
        vStride: Int,
        width: Int,
        height: Int
    ) {
        this.y = y
        this.u = u
        this.v = v

        this.yStride = yStride
        this.uStride = uStride
        this.vStride = vStride
        this.width = width
        this.height = height
    }

    /**
     * Method to fill image frame from Image.
     *
     * @param image image, in Android format.
     */
    fun fill(image: Image) {
        // Planes 0, 1 and 2 are taken as Y, U and V. The image needs at least three planes. Its
        // buffers are kept by reference, so they are only usable while the Image stays open.
        for (i in 0..2) {
            when (i) {
                0 -> {
                    // y
                    y = image.planes[i].buffer
                    yStride = image.planes[i].rowStride
                }
                1 -> {
                    // u
                    u = image.planes[i].buffer
                    uStride = image.planes[i].rowStride
                }
                2 -> {
                    // v
                    v = image.planes[i].buffer
                    vStride = image.planes[i].rowStride
                }
            }
        }
        width = image.width
        height = image.height
    }

    /**
     * Method to fill image frame from planar YUV data.
     *
     * @param width the image width in pixels.
     * @param height the image height in pixels.
     * @param data the Y, U and V planes stored one after another.
     */
    fun fill(width: Int, height: Int, data: ByteArray) {
        this.width = width
        this.height = height
        // Organize the planes
        val ybytes = width * height
        val ubytes = width * height / 4
        val vbytes = ubytes
        val ba = ByteArray(ybytes)
        val bb = ByteArray(ubytes)
        val bc = ByteArray(vbytes)
        System.arraycopy(data, 0, ba, 0, ybytes)
        System.arraycopy(data, ybytes, bb, 0, ubytes)
        System.arraycopy(data, ybytes + ubytes, bc, 0, vbytes)
        y = ByteBuffer.allocateDirect(ybytes).put(ba)
        u = ByteBuffer.allocateDirect(ubytes).put(bb)
        v = ByteBuffer.allocateDirect(vbytes).put(bc)
        // put leaves each position at the end, so reset to 0 or later reads see nothing.
        y.position(0)
        u.position(0)
        v.position(0)
    }

    /**
     * Method to get buffers as array of YUV Bytes.
     */
    fun asArray(): ByteArray {
        // put(y) drains each source buffer. The saved positions let callers read the planes again
        // afterwards.
        val yPosition = y.position()
        val uPosition = u.position()
        val vPosition = v.position()

        return try {
            val bytes = ByteBuffer.allocate(y.capacity() + u.capacity() + v.capacity())
                .put(y).put(u).put(v).array()
            y.position(yPosition)
            u.position(uPosition)
            v.position(vPosition)
            bytes
        } catch (e: Exception) {
            // Fall back to copying the remaining bytes of each plane one after another.
            val l = ByteArray(size())
            // Each plane's position is restored before its remaining() is used as the next offset.
            // Moving a reset later would shift the following planes.
            y.get(l, 0, y.remaining())
            y.position(yPosition)
            u.get(l, y.remaining(), u.remaining())
            u.position(uPosition)
            v.get(l, y.remaining() + u.remaining(), v.remaining())
            v.position(vPosition)
            l
        }
    }

    /**
     * Method to free bytebuffers.
     */
    fun free() {
        // One-byte buffers, not unset fields, so size() still works after free and returns 3.
        y = ByteBuffer.allocate(1)
        u = ByteBuffer.allocate(1)
        v = ByteBuffer.allocate(1)
        yStride = 0
        uStride = 0
        vStride = 0
        width = 0
        height = 0
    }

    /**
     * Size of pixel from YUV buffers.
     */
    fun size() = y.remaining() + u.remaining() + v.remaining()
}
