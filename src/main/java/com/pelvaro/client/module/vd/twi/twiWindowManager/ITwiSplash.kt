package com.pelvaro.client.module.vd.twi.twiWindowManager

/**
 * Controls a splash screen: prepare shows it, close dismisses it.
 */
interface ITwiSplash {
    /**
     * Show Splash screen
     */
    fun prepare()

    /**
     * Close Splash screen
     */
    fun close()
}
