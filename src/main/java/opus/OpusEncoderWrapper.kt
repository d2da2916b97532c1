package opus

import com.pelvaro.receiver.opus.LibOpusEncoder

/**
 * Encodes 16-bit PCM into Opus frames of 20 ms through the native encoder.
 */
class OpusEncoderWrapper(private val sampleRate: Int, private val channels: Int) {
    private val encoder = LibOpusEncoder()
    private val frameSize = sampleRate / 50

    fun configureEncoder() {
        encoder.encoderCreate(sampleRate, channels)
        encoder.initAudioFormat(channels, frameSize)
    }

    fun encodeFrame(pcm: ByteArray): ByteArray? = encoder.encode(pcm, pcm.size, frameSize)

    fun releaseEncoder() {
        encoder.encoderRelease()
    }
}
