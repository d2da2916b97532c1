/*
 * Helpers for the music stream's volume: a global flag for whether volume control is enabled,
 * conversion between device volume steps and fractions, and a receiver that runs a callback on
 * music-volume changes. lastH2cPlaybackVolume holds a step value so isCurrentVolumeFromServer can
 * tell whether the current level equals it. It starts at -1, which no stream volume matches.
 */
package com.pelvaro.client.module.vd.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

class AudioVolumeUtil {

    companion object {

        val volumeControlState = AtomicBoolean(false)

        @JvmStatic
        var lastH2cPlaybackVolume = -1

        @JvmStatic
        fun isVolumeControlEnabled(): Boolean {
            return volumeControlState.get()
        }

        @JvmStatic
        fun setVolumeControlState(enabled: Boolean) {
            volumeControlState.set(enabled)
        }

        @JvmStatic
        fun registerVolumeChangeCallback(context: Context, runnable: Runnable): BroadcastReceiver {
            val filter = IntentFilter()
            filter.addAction(VOLUME_CHANGE_ACTION)

            val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action != VOLUME_CHANGE_ACTION)
                        return

                    val streamType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1)
                    // Filter for STREAM_MUSIC
                    if (streamType != AudioManager.STREAM_MUSIC) return

                    // Music stream volume has been changed
                    runnable.run()
                }
            }

            context.registerReceiver(broadcastReceiver, filter)
            return broadcastReceiver
        }

        @JvmStatic
        fun convertPercentageToVolume(audioManager: AudioManager, volumePercentage: Float): Int {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

            // Result is in device steps and rounds up; for example, a max of 15 and 0.5 gives
            // ceil(7.5) = 8.
            return ceil((max * volumePercentage).toDouble()).toInt()
        }

        @JvmStatic
        fun getVolumePercentage(audioManager: AudioManager): Float {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Integer division truncates to whole percent before scaling back, so 7 of 15 gives
            // 700 / 15 = 46, returned as 0.46. A max above zero is required, since integer
            // division by zero throws.
            val percent = current * 100 / max

            return percent / 100.0f
        }

        @JvmStatic
        fun isCurrentVolumeFromServer(audioManager: AudioManager): Boolean {
            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // This compares exact steps, so any change to another step reads as not from the
            // server until lastH2cPlaybackVolume is updated.
            return lastH2cPlaybackVolume == current
        }

        const val DEFAULT_MIC_VOLUME_PERCENTAGE = 0.5f
        const val VOLUME_CHANGE_ACTION = "android.media.VOLUME_CHANGED_ACTION"
        const val EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"
    }
}
