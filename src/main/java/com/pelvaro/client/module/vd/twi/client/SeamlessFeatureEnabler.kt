package com.pelvaro.client.module.vd.twi.client

/**
 * Callbacks for turning the app switcher feature on and off in the session.
 */
interface SeamlessFeatureEnabler {
    /**
     * Executed when the app switcher feature is enabled
     */
    fun onAppSwitchFeatureEnabled()

    /**
     * Executed when the app switcher feature is disabled
     */
    fun onAppSwitcherFeatureDisabled()
}
