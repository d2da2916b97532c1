/*
 * Shares connection strength events between the toolbar code and its listeners through one
 * instance created once per process, built on an RxJava PublishSubject. Posting an event hands it
 * only to observers already subscribed; earlier events are not replayed. The instance also holds
 * two keyed maps of int and boolean values that callers set and read by key.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.events

import io.reactivex.Observable as Observable2
import io.reactivex.subjects.PublishSubject
import java.util.HashMap

class ConnectionStrengthEventBus private constructor() {
    /**
     * A PublishSubject delivers each event only to observers subscribed at the moment postEvent is
     * called.
     */
    private val subject = PublishSubject.create<ConnectionStrengthEvent>()
    private val booleanValues = HashMap<Int, Boolean>()
    private val intValues = HashMap<Int, Int>()

    fun setIntValue(key: Int, value: Int) {
        intValues[key] = value
    }

    fun setBooleanValue(key: Int, value: Boolean) {
        booleanValues[key] = value
    }

    /**
     * Returns null for a key that was never set, so callers must not treat a missing key as false.
     */
    fun getBooleanValue(key: Int): Boolean? = booleanValues[key]

    fun getSubject(): Observable2<ConnectionStrengthEvent> = subject

    fun postEvent(eventData: ConnectionStrengthEvent) {
        subject.onNext(eventData)
    }

    class ConnectionStrengthEvent(val value: Int, val type: EventType)

    enum class EventType(private val type: String) {
        CONNECTION_STRENGTH("connection_strength"),
        CONNECTION_NOTIFICATION("connection_notification")
    }

    companion object {
        /**
         * Created eagerly, so every caller shares the same subject and maps.
         */
        val instance: ConnectionStrengthEventBus = ConnectionStrengthEventBus()
    }
}
