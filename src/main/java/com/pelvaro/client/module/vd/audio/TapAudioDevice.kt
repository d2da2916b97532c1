/*
 * Holds the name of an audio device, and nothing else.
 */
package com.pelvaro.client.module.vd.audio

class TapAudioDevice(
    val name: String
)
