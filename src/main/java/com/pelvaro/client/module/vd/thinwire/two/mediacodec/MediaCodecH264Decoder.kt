/*
 * Decodes H.264 frames with a MediaCodec and copies each decoded picture into one reused
 * DirectBitmap. The constructor builds that pixel holder and then configures and starts the codec.
 * decodeAndConvert queues one input buffer, then polls output until it gets a frame, a format
 * change or a timeout. A format change resizes the shared DirectBitmap through
 * handleResolutionChange. The converter supplies both the codec and its format, and once release
 * has run, mediaCodec is null, so decodeAndConvert must not be called again.
 */
package com.pelvaro.client.module.vd.thinwire.two.mediacodec

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap
import com.pelvaro.util.LogFacade
import java.nio.IntBuffer

class MediaCodecH264Decoder(
    var width: Int,
    var height: Int,
    val yuvToRgbConverter: IYuvToRgbConverter = YuvToRgbConverter()
) {
    companion object {
        private const val TAG = "Thinwire-H264Decoder"
    }

    var mediaCodec: MediaCodec? = null

    private var directBitmap: DirectBitmap? = null

    init {
        createReusableObjects(width, height)
        configureCodec(width, height)
    }

    private fun createReusableObjects(width: Int, height: Int) {
        directBitmap = DirectBitmap.make(width, height, 6)
    }

    private fun releaseReusableObjects() {
        directBitmap?.release()
        directBitmap = null
    }

    /**
     * The codec is created once and reset on each call, so this can reconfigure a running decoder;
     * flexible YUV420 output lets getOutputImage return an Image for the converter.
     */
    fun configureCodec(width: Int, height: Int) {
        if (mediaCodec == null) {
            mediaCodec = yuvToRgbConverter.createDecoder()
        }
        mediaCodec!!.reset()
        val format = yuvToRgbConverter.createVideoFormat(width, height).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
            )
        }
        mediaCodec!!.configure(format, null, null, 0)
        mediaCodec!!.start()
    }

    fun decodeAndConvert(input: ByteArray): DirectBitmap? {
        val codec = mediaCodec!!
        // A timeout of -1 blocks until an input buffer frees up; if no index or buffer comes back,
        // the input is dropped and output is still polled.
        val inputIndex = codec.dequeueInputBuffer(-1)
        if (inputIndex >= 0) {
            val inputBuffer = mediaCodec!!.getInputBuffer(inputIndex)
            if (inputBuffer != null) {
                inputBuffer.clear()
                inputBuffer.put(input)
                mediaCodec!!.queueInputBuffer(
                    inputIndex,
                    0,
                    input.size,
                    System.nanoTime() / 1000,
                    0
                )
            }
        }


        var outputIndex: Int
        val bufferInfo = MediaCodec.BufferInfo()


        val startTime = System.currentTimeMillis()
        // Each dequeue waits up to 50 ms, and null is returned only on a try-again result seen
        // more than 50 ms after start, so one call can wait about 100 ms or longer.
        do {
            val timeoutUs = 50 * 1000L
            outputIndex = mediaCodec!!.dequeueOutputBuffer(bufferInfo, timeoutUs)

            when {
                outputIndex >= 0 -> {

                    val outputImage = mediaCodec?.getOutputImage(outputIndex)
                    if (null != outputImage) {

                        // Copies width*height ints into the shared pixel array, for example
                        // 1280x720 gives 921600; the image is closed and the buffer released
                        // before returning the same DirectBitmap, which the next frame overwrites.
                        yuvToRgbConverter.convert(outputImage).apply {
                            copyPixelsToBuffer(
                                IntBuffer.wrap(
                                    directBitmap?.pixels,
                                    0,
                                    this@MediaCodecH264Decoder.width * this@MediaCodecH264Decoder.height
                                )
                            )
                            outputImage.close()
                            mediaCodec?.releaseOutputBuffer(outputIndex, false)
                        }
                        return directBitmap
                    }
                }

                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val newFormat = mediaCodec!!.outputFormat
                    val newWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH)
                    val newHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT)
                    // Runs before the log, so the logged width and height are already the new
                    // values.
                    handleResolutionChange(newWidth, newHeight)

                    LogFacade.logger.logVerbose(
                        TAG,
                        "Output format changed - width: $width, height: $height"
                    )
                }

                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if(System.currentTimeMillis() - startTime > 50) {
                        LogFacade.logger.logWarningSimple(TAG,"Timeout while waiting for output buffer, returning null")
                        return null
                    }
                    continue
                }
            }
        }while(true)
    }

    fun handleResolutionChange(newWidth: Int, newHeight: Int) {
        // The pixel holder is rebuilt only when a dimension actually differs.
        if ((newWidth != width) || (newHeight != height)) {
            width = newWidth
            height = newHeight
            releaseReusableObjects()
            createReusableObjects(newWidth, newHeight)
        }
    }

    fun release() {
        try {
            // The finally block clears mediaCodec even if one of these calls throws.
            mediaCodec!!.flush()
            mediaCodec!!.stop()
            mediaCodec!!.release()
            releaseReusableObjects()
        } finally {
            mediaCodec = null
        }
    }
}
