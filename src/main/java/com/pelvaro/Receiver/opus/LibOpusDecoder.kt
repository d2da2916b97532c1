package com.pelvaro.receiver.opus

import android.util.Log

/**
 * Opus decoder wrapper to interface the native opus codec library.
 **/
class LibOpusDecoder {

// JNI methods to call from native library codec.

/** To initialize pointer to native object.
 *  @param sampleRate Sampling rate to decode to(in Hz). This must be one of 8000, 12000, 16000,
 *  24000, or 48000.
 *  @param numChannels Number of decoded channels (1 or 2).
 *  @return Error from opus codec.
 **/
external fun decoderCreate(sampleRate: Int, numChannels: Int): Int

/**
 * Method to decode opus data.
 *
 * @param bytes compressed data to decode.
 * @param frameSize How much data to decode.
 * @return decoded data.
 */
external fun decode(bytes: ByteArray, frameSize: Int): ByteArray

/**
 * Method to release decoder object and free memory.
 */
external fun decoderRelease()

/**
 * Not called from this class. If the native library failed to load, any external call here throws
 * UnsatisfiedLinkError.
 */
external fun initAudioFormat(channels: Int, frameSize: Int): Int

companion object {
private const val TAG = "LibOpusDecoder"

// The native codec is loaded once, when the class is first used.
init {
try {
// Loads libopuscodec.so. A load failure is only logged, so creating this class still succeeds.
System.loadLibrary("opuscodec")
} catch (e: UnsatisfiedLinkError) {
Log.e(TAG, "Couldn't load opus library: $e")
}
}
}

}
