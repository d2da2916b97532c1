package com.pelvaro.client.module.vd.thinwire.two.mediacodec

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat

/**
 * Supplies the codec, its input format and the YUV-to-RGB step, so the decoder can run against a
 * substitute implementation.
 */
interface IYuvToRgbConverter {
    /**
     * Converts a YUV image to an RGB image.
     *
     * @param image The YUV image to convert.
     * @return The converted RGB bitmap.
     */
    fun convert(image: Image): Bitmap

    /**
     * Creates a media codec.
     *
     * @return a [MediaCodec].
     */
    fun createDecoder(): MediaCodec

    /**
     * Creates a video format.
     *
     * @return a [MediaFormat].
     */
    fun createVideoFormat(width: Int, height: Int): MediaFormat
}
