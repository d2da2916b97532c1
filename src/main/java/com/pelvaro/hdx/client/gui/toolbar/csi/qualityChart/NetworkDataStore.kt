/*
 * Keeps one shared rolling history of timestamped samples and pushes a snapshot of it to each
 * registered listener after every addition. The history and the listener list are guarded by
 * separate locks.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.qualityChart

import com.pelvaro.hdx.client.gui.toolbar.csi.CsiLogData
import com.pelvaro.util.LogFacade
import java.util.ArrayList

object NetworkDataStore {

    private val history = ArrayList<Pair<Long, CsiLogData>>()
    private val listeners: MutableList<(List<Pair<Long, CsiLogData>>) -> Unit> = ArrayList()

    fun addSample(newData: Pair<Long, CsiLogData>) {
        synchronized(history) {
            history.add(newData)
            // At one sample every five seconds, 180 entries cover 15 minutes; each call drops at
            // most the single oldest entry.
            if (history.size > 180) {
                history.removeAt(0) // keep last 15 min
            }
        }
        synchronized(listeners) {
            // Every listener gets the same read-only snapshot; an exception from one listener is
            // logged and the remaining listeners still run.
            val copy = history.toList()
            listeners.forEach {
                try {
                    it(copy)
                } catch (e: Exception) {
                    LogFacade.logError("NetworkDataStore", "Error notifying listener: ${e.message}")
                }
            }
        }
    }

    fun getHistory(): List<Pair<Long, CsiLogData>> {
        synchronized(history) {
            return history.toList()
        }
    }

    fun addListener(listener: (List<Pair<Long, CsiLogData>>) -> Unit) {
        synchronized(listeners) {
            // The contains check means registering the same function object twice has no effect.
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeListener(listener: (List<Pair<Long, CsiLogData>>) -> Unit) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }
}
