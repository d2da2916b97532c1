/*
 * Keeps a lock-guarded list of weakly held observers, so registering never keeps an observer
 * alive; notifying skips collected entries, but dead entries leave the list only during remove.
 */
package com.pelvaro.unleash

import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ObserverRegistry<T> {

    private val observers: ArrayList<WeakReference<T>> = arrayListOf()
    private val lock: ReentrantLock = ReentrantLock()

    fun add(observer: T) {
        lock.withLock {
            observers.add(WeakReference(observer))
        }
    }

    fun notifyAll(action: (T) -> Unit) {
        lock.withLock {
            // Notify only observers that are still alive.
            for (reference in observers) {
                // The action runs under the lock; calling add or remove from inside it changes the
                // list mid-iteration.
                reference.get()?.let { action(it) }
            }
        }
    }

    fun remove(observer: T) {
        // Entries are matched with equals, so every equal observer and every cleared reference is
        // dropped in one pass.
        lock.withLock {
            // Use a predicate to remove dead observers.
            observers.removeIf { it.get() == null || it.get() == observer }
        }
    }
}
