package com.pelvaro.client.Receiver.calraNia

import com.pelvaro.client.Receiver.calraNia.ConnectionInspector

/**
 * Lazily creates one shared ConnectionInspector and a singleton holder, each using double-checked
 * locking.
 */
class SharedComponentHolder private constructor() {

    /**
     * Returns the shared component instance, creating it if needed.
     */
    fun getComponent(): ConnectionInspector {
        // The first null check avoids taking the lock once the component exists. The second check,
        // inside the lock, stops two threads from both creating one.
        return component ?: synchronized(this) {
            component ?: ConnectionInspectorFactory.createInspector().also {
                component = it
            }
        }
    }

    companion object {
        @Volatile
        private var instance: SharedComponentHolder? = null

        @Volatile
        private var component: ConnectionInspector? = null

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
