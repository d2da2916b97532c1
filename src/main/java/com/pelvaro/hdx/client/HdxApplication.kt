/*
 * Application class that hands ReceiverConfigHolder the application context when the process
 * starts, and exposes an initialized flag to Java callers.
 */
package com.pelvaro.hdx.client

import android.app.Application
import app.receiver.ReceiverConfigHolder

class HdxApplication : Application() {

    /**
     * Override onCreate initialize things here.
     */
    override fun onCreate() {

        super.onCreate()
        ReceiverConfigHolder.setAppContext(applicationContext)
    }

    companion object {
        private var initialized: Boolean = false

        @JvmStatic
        fun isInitialized(): Boolean {
            return initialized
        }
    }
}
