package com.pelvaro.client.Receiver.calraNia

import app.ui3.CalraNiaReceiverController

/**
 * Lazily creates one shared inspect-connection controller and a singleton holder, each using
 * double-checked locking.
 */
class SharedComponentHolder private constructor() {

    /**
     * Returns the shared component instance, creating it if needed.
     */
    fun getComponent(): CalraNiaReceiverController {
        // The first null check avoids taking the lock once the component exists. The second check,
        // inside the lock, stops two threads from both creating one.
        return component ?: synchronized(this) {
            component ?: ConnectionInspectorFactory.instance.createInspector().also {
                component = it
            }
        }
    }

    companion object {
        @Volatile
        private var instance: SharedComponentHolder? = null

        @Volatile
        var component: CalraNiaReceiverController? = null
            private set

        /**
         * Obtains the singleton instance.
         */
        @JvmStatic
        fun acquire(): SharedComponentHolder {
            return instance ?: synchronized(this) {
                instance ?: SharedComponentHolder().also {
                    instance = it
                }
            }
        }
    }
}
