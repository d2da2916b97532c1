package com.pelvaro.client.module.vd.twi.twiWindowManager

import androidx.appcompat.app.AppCompatActivity

/**
 * A window backed by an activity, identified by its host id and application name.
 */
interface ITwiWindow {

    /**
     * Get window activity
     */
    fun getWindowActivity(): AppCompatActivity

    /**
     * bring activity window to top of stack
     */
    fun bringToFront()

    /**
     * attach popup window to current activity window
     */
    fun attachPopup(hostId: Long)

    /**
     * Get application name
     */
    fun getAppName(): String

    /**
     * Get host id
     */
    fun getHostId(): Long
}
