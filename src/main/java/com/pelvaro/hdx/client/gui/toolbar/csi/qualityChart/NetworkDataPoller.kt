/*
 * Samples connection data every five seconds on a background timer thread and gives each sample,
 * with its capture time, to a single listener. Calling stop cancels the timer and drops the
 * listener, so a later start can begin again.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.qualityChart

import android.content.Context
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiLogData
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiUtil
import java.util.Date
import java.util.Timer

class NetworkDataPoller {
    interface SampleListener {
        fun onSample(sample: CsiLogData, time: Date)
    }

    private var timer: Timer? = null
    private var listener: SampleListener? = null

    fun start(listener: SampleListener, context: Context) {
        // A second start while the timer is running is ignored and keeps the first listener.
        if (timer != null) return
        this.listener = listener
        timer = kotlin.concurrent.timer(initialDelay = 0L, period = 5000L) {
            publishSample(context)
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
        listener = null
    }

    fun publishSample(context: Context) {
        val now = Date()
        val sample = CsiUtil.buildLogItem(context)
        listener?.onSample(sample, now)
    }
}
