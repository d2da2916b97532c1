package com.pelvaro.client.module.vd.thinwire.two.mediacodec

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import com.pelvaro.sdk.webcam.YuvUtils

/**
 * Converts YUV to RGB using YuvUtils
 */
internal class YuvToRgbConverter : IYuvToRgbConverter {
    val yuvUtils = YuvUtils()

    /**
     * Converts a YUV image to an RGB image.
     *
     * @param image The YUV image to convert.
     */
    override fun convert(image: Image): Bitmap {
        // Output size follows the Image's own dimensions, not the decoder's width and height.
        return yuvUtils.convertImageToArgbBitmap(image, image.width, image.height)
    }

   /** Creates a media codec for decoding H264/AVC format.
     *
     * @return a [MediaCodec].
     */
    override fun createDecoder(): MediaCodec {
        // Throws if the device has no AVC decoder.
        return MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    }

    override fun createVideoFormat(width: Int, height: Int): MediaFormat {
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
    }
   
}
