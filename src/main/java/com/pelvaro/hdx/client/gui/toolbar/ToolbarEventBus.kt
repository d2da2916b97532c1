/*
 * Provides a single process-wide bus that carries toolbar visibility events to observers through
 * an RxJava PublishSubject. Because it is a PublishSubject, subscribers receive only events
 * emitted after they subscribe, and nothing is replayed.
 */
package com.pelvaro.hdx.client.gui.toolbar

import io.reactivex.subjects.PublishSubject
import io.reactivex.Observable as Observable2
class ToolbarEventBus private constructor() {
    private var subject: PublishSubject<ToolbarEvent>

    init {
        subject = PublishSubject.create<ToolbarEvent>()
    }

    class ToolbarEvent(
        private val itemId: Int,
        isVisible: Boolean
    ) {
        private val visible: Boolean = isVisible

        fun isVisible(): Boolean {
            return visible
        }
    }

    /**
     * Returns the subject typed as an Observable, so callers are expected to subscribe here and
     * publish through emit.
     */
    fun getEvents(): Observable2<ToolbarEvent> {
        return subject
    }

    fun emit(event: ToolbarEvent) {
        subject.onNext(event)
    }

    companion object {
        private val instance = ToolbarEventBus()

        fun getInstance(): ToolbarEventBus {
            return ToolbarEventBus.Companion.instance
        }
    }
}
