package opus

import android.media.AudioFormat

/**
 * Reads the Opus audio subformat: its low three bits index the sample rate, bit 3 selects stereo.
 */
object OpusFrameUtil {
    private val sampleRates = intArrayOf(8000, 12000, 16000, 24000, 48000)

    @JvmStatic
    fun channelCount(subFormat: Int): Int = if (subFormat and 8 != 0) 2 else 1

    @JvmStatic
    fun sampleRateFromIndex(index: Int): Int = sampleRates[index]

    @JvmStatic
    fun channelMask(channels: Int): Int =
        if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
}
