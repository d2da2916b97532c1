package com.pelvaro.receiver.opus

import android.util.Log

/**
 * Opus encoder wrapper to interface the native opus codec library.
 **/
class LibOpusEncoder {

// JNI methods to call from native library codec.


/**
 * Creates the native encoder object.
 *
 * @param sampleRate Sampling rate of the input signal (in Hz). This must be one of  8000,  12000,
 * 16000, 24000, or 48000.
 * @param numChannels Number of channels in the input signal (1 or 2).
 */
external fun encoderCreate(sampleRate: Int, numChannels: Int): Int

/**
 * Encodes an Opus frame.
 *
 * @param bytes the array of raw data that needs to be encoded.
 * @param arraySize size of the raw data array.
 * @param frameSize number of data given to be encoded.
 * @return the array of encoded data for the given input raw data.
 */
external fun encode(bytes: ByteArray, arraySize: Int, frameSize: Int): ByteArray?

external fun initAudioFormat(channels: Int, frameSize: Int): Int

/**
 * To release opus encoder instance.
 *
 */
external fun encoderRelease()

companion object {
private const val TAG = "LibOpusEncoder"

// The native codec is loaded once, when the class is first used.
init {
try {
// The decoder loads the same library. A second load of an already loaded library in the same class
// loader does nothing, so both classes can be used in any order.
System.loadLibrary("opuscodec")
} catch (e: Exception) {
Log.e(TAG, "Couldn't load opus library: $e")
}
}
}

}
