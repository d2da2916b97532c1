/*
 * Captures microphone PCM through an Android AudioRecord and compresses each read into an Opus
 * packet. open derives channel count and sample rate from the sub-format and builds the encoder.
 * It creates and starts the recorder, with echo cancellation, only when none exists yet. read
 * pulls one buffer of PCM and encodes it, and close stops and releases the recorder, encoder and
 * echo canceller. The recorder, inPcm and opusEncoder are shared state, so open must run before
 * read or close.
 */
package com.pelvaro.client.module.vd.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import com.pelvaro.util.LogFacade
import opus.OpusEncoderWrapper
import opus.OpusFrameUtil

class OpusAudioEncoder : AudioEncoder() {
    private var sampleRate = 0
    private var channels = 0
    lateinit var inPcm: ByteArray
    lateinit var opusEncoder: OpusEncoderWrapper
    private var aec: AcousticEchoCanceler? = null
    private var mTemp = ByteArray(256)

    override fun isSupported(formatId: Int, subFormatId: Int): Boolean {
        // Only the low three bits carry the sample-rate index, so subFormatId 0x0D gives 5 and is
        // rejected while 0x0C gives 4 and is accepted; formatId plays no part.
        val sampleRateIndex = subFormatId and 7
        return sampleRateIndex <= 4
    }

    @SuppressLint("MissingPermission")
    override fun open(iFormat: Int, wSubFormat: Int): Boolean {
        var success = true
        LogFacade.logger.logVerbose(
            TAG,
            "Encoder opened"
        )

        // Update Tap details
        AudioTapInfo.getInstance().codec = "Opus"
        LogFacade.logger.logDebug(TAG, "opening audio encoder")

        channels = OpusFrameUtil.channelCount(wSubFormat)
        sampleRate = OpusFrameUtil.sampleRateFromIndex(wSubFormat and 7)

        opusEncoder = OpusEncoderWrapper(sampleRate, channels)

        val channelConfig = OpusFrameUtil.channelMask(channels)

        if (platformAudioRecord == null) {
            val chunkSize =
                AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)

            // The capture buffer is twice the platform minimum, and inPcm is sized to match so one
            // read call can fill it.
            val bufferSize = chunkSize * 2

            inPcm = ByteArray(bufferSize)
            platformAudioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )

            // A recorder that failed to initialise is dropped so read and close skip it, and open
            // reports false, though the encoder is still configured below.
            if (platformAudioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                platformAudioRecord = null
                success = false
            } else {
                aec = AudioUtils.enableAcousticEchoCanceler(platformAudioRecord?.audioSessionId)
                platformAudioRecord?.startRecording()
            }
        }

        opusEncoder.configureEncoder()

        return success
    }

    override fun read(
        buffer: ByteArray,
        offset: Int,
        numBytes: Int
    ): Pair<Int, ByteArray> {

        AudioUtils.trackEncoderLogCall(TAG)

        var result = 0

        if (platformAudioRecord != null) {
            try {
                val recordResult = platformAudioRecord?.read(inPcm, 0, inPcm.size)
                // Until encoding succeeds mTemp points at the raw PCM, so an empty or failed read
                // returns a zero count alongside unencoded bytes.
                mTemp = inPcm
                if (recordResult != null && recordResult > 0) {
                    val encoded = opusEncoder.encodeFrame(mTemp) ?: ByteArray(0)
                    mTemp = encoded
                    result = mTemp.size
                }
            } catch (ex: Exception) {
                LogFacade.logger.logError(
                    TAG,
                    "Error message : " + LogFacade.logger.describeThrowable(ex)
                )
            }
        }

        return Pair(result, mTemp)
    }

    override fun close() {
        LogFacade.logger.logDebug(TAG, "Closing platformAudioRecord")
        platformAudioRecord?.stop()
        platformAudioRecord?.release()
        platformAudioRecord = null
        opusEncoder.releaseEncoder()
        aec?.release()
    }

    companion object {
        private const val TAG = "OpusAudioEncoder"
    }
}
