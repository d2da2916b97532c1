/*
 * Keeps one process-wide bus for toolbar taps, where each posted ToolbarEvent goes straight to the
 * PublishSubject's current subscribers, so a subscriber sees only events posted after it
 * subscribed. A separate map holds a checked flag for each id, and getState returns null for ids
 * never set.
 */
package com.pelvaro.hdx.client.gui.toolbar

import io.reactivex.subjects.PublishSubject
import io.reactivex.Observable
import java.util.HashMap

class ToolbarEvents private constructor() {
    class ToolbarEvent(val id: Int, private val isChecked: Boolean)

    private val subject = PublishSubject.create<ToolbarEvent>()
    private val states = HashMap<Int, Boolean>()
    fun setState(id: Int, isChecked: Boolean) {
        states[id] = isChecked
    }

    fun getState(id: Int) = states[id]

    fun getSubject(): Observable<ToolbarEvent> {
        return subject
    }

    fun post(event: ToolbarEvent) {
        subject.onNext(event)
    }

    companion object {
        private val instance = ToolbarEvents()

        @JvmStatic
        fun getInstance(): ToolbarEvents = instance
    }
}
