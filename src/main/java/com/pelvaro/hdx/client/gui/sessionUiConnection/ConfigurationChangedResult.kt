package com.pelvaro.hdx.client.gui.sessionUiConnection

import com.pelvaro.util.LogFacade

/**
 * Track which configuration changes we've observed in the last configuration change.
 */
class ConfigurationChangedResult {

    /** Dex mode was switched on or off (includes transitions from false to true, e.g. when Dex is
     * first enabled) */
    var isDexModeChanged: Boolean = false
        private set

    fun update(wasDexMode: Boolean, isDexMode: Boolean, roamToDexRunnable: Runnable) {
        // Recomputed on every update, so it reflects only the latest configuration change.
        isDexModeChanged = wasDexMode != isDexMode
        if (isDexMode) {
            LogFacade.logInfo(LOG_TAG, "Dex mode enabled")
            // Roaming into Dex runs only on a transition into Dex mode, not on each update while
            // already in it.
            if (isDexModeChanged) roamToDexRunnable.run()
        }
    }

    /** The keyboard state has changed */
    var isKeyboardStateChanged: Boolean = false

    /** The DPI of the screen has changed */
    var isDensityDpiChanged: Boolean = false

    /** The layout has changed */
    var isLayoutChanged: Boolean = false

    override fun toString(): String {
        return "ConfigurationChangedResult(" +
                "isDexModeChanged=" + isDexModeChanged +
                ", isKeyboardStateChanged=" + isKeyboardStateChanged +
                ", isDensityDpiChanged=" + isDensityDpiChanged +
                ", isLayoutChanged=" + isLayoutChanged +
                ')'
    }

    companion object {
        private const val LOG_TAG = "ConfigurationChangedResult"
    }
}
