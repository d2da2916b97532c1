/*
 * Base class for capture-side codecs. Subclasses implement read. startRecording and stopRecording
 * forward to the optional Android AudioRecord and do nothing while none is set.
 */
package com.pelvaro.client.module.vd.audio

import android.media.AudioRecord

abstract class AudioEncoder : AudioCodec() {
    var platformAudioRecord: AudioRecord? = null
    abstract fun read(buffer: ByteArray, offset: Int, numBytes: Int): Pair<Int, ByteArray?>

    fun startRecording() {
        if (platformAudioRecord != null && platformAudioRecord != null) {
            platformAudioRecord!!.startRecording()
        }
    }

    fun stopRecording() {
        if (platformAudioRecord != null && platformAudioRecord != null) {
            platformAudioRecord!!.stop()
        }
    }

}
