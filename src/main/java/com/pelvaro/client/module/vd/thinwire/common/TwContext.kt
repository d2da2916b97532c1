/*
 * Holds one H.264 frame in assembly: its NAL unit buffer, expected and received byte counts,
 * dimensions and dirty region, plus a lazily created MediaCodec decoder. The dimensions must be
 * set before the decoder is created or configured, and decodeAndConvert needs both the decoder and
 * the buffer present. Disposing the decoder lets a later init build a new one.
 */
package com.pelvaro.client.module.vd.thinwire.common

import app.geometry.Size
import launch.LaunchController
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap
import com.pelvaro.client.module.vd.thinwire.two.mediacodec.MediaCodecH264Decoder
import com.pelvaro.graphics.Region
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.util.LogFacade
import java.io.IOException

class TwContext {
	var currentH264NalusSize:Int = 0
	var currentH264NalusBytesReceived:Int = 0
	var currentH264Nalus:ByteArray? = null
	var h264WidthForCurrentNalus:Int = 0
	var h264HeightForCurrentNalus:Int = 0

	var dirtyRectsForCurrentlyAccumulatingH264Frame:Region? = null

	// MediaCodec H264 decoder
	var mediaCodecH264Decoder:MediaCodecH264Decoder? = null

	val h264DimensionForCurrentNalus:Size get() = Size(h264WidthForCurrentNalus, h264HeightForCurrentNalus)

	/**
	 * Reuses the array when large enough, so it may exceed currentH264NalusSize: 5000 then 3000
	 * keeps 5000 bytes.
	 */
	fun ensureH264NalusBufferSize(nalusSize:Int) {
		currentH264Nalus?.let {
			if (it.size < nalusSize) {
				currentH264Nalus = ByteArray(nalusSize)
			}
		} ?: run {
			currentH264Nalus = ByteArray(nalusSize)
		}

		currentH264NalusSize = nalusSize
	}

	/**
	 * Drops only the buffer; currentH264NalusSize keeps its value, so isEmptyH264Nalus stays false
	 * after this.
	 */
	fun clearH264Nalus() {
		currentH264Nalus = null
	}

	fun decodeAndConvert():DirectBitmap? {
		// Throws NullPointerException if the decoder was never initialized or the buffer was
		// cleared.
		return mediaCodecH264Decoder!!.decodeAndConvert(currentH264Nalus!!)
	}

	fun disposeMediaCodecH264Decoder() {
		mediaCodecH264Decoder?.also {
			LogFacade.logError(TAG, "Releasing MediaCodecH264Decoder")
			it.release()
			mediaCodecH264Decoder = null
		}
	}

	@Throws(IOException::class)
	fun configMediaCodec() {
		// Does nothing when no decoder exists yet.
		mediaCodecH264Decoder?.configureCodec(h264WidthForCurrentNalus, h264HeightForCurrentNalus)
	}

	@Throws(IOException::class)
	fun initMediaCodecH264Decoder() {
		// Creates the decoder only once, from the dimensions current at that moment; later size
		// changes reach it only through configMediaCodec.
		if (mediaCodecH264Decoder == null) {
			LogFacade.logError(TAG, "Initializing MediaCodecH264Decoder with width: $h264WidthForCurrentNalus, height: $h264HeightForCurrentNalus")
			SessionInfo2.getInstance().thinwireMode = 4
			mediaCodecH264Decoder = MediaCodecH264Decoder(h264WidthForCurrentNalus, h264HeightForCurrentNalus)
		}
	}

	val isEmptyH264Nalus:Boolean get() {
		return currentH264NalusSize == 0
	}

	/**
	 * Checks the H264 frame dimensions and triggers a resize when needed.
	 */
	fun verifyH264NalusSize() {
		if (SessionUiController.getInstance().tryFullscreenResize(h264WidthForCurrentNalus, h264HeightForCurrentNalus)) {
			LogFacade.logError(TAG, "Resizing during H264 frame rendering - width: $h264WidthForCurrentNalus, height: $h264HeightForCurrentNalus, dirtyRects: $dirtyRectsForCurrentlyAccumulatingH264Frame")
		}
		LaunchController.updateFrameSize(h264WidthForCurrentNalus, h264HeightForCurrentNalus)
	}

	companion object {
		val TAG = "TwContext"
	}
}
