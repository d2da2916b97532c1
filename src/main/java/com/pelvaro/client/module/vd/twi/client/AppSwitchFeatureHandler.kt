package com.pelvaro.client.module.vd.twi.client

/**
 * Forwards enable/disable requests for the app switch feature to the registered SeamlessFeatureEnabler
 */
object AppSwitchFeatureHandler {
    /**
     * Null until setSeamlessFeatureEnabler is called; until then enable and disable requests are
     * silently dropped.
     */
    private var seamlessFeatureEnabler: SeamlessFeatureEnabler? = null

    /**
     * Disable AppSwitcherFeature
     */
    fun disableAppSwitcher() {
        seamlessFeatureEnabler?.onAppSwitcherFeatureDisabled()
    }

    /**
     * Enable AppSwitcherFeature
     */
    fun enableAppSwitcher() {
        seamlessFeatureEnabler?.onAppSwitchFeatureEnabled()
    }

    /**
     * Set SeamlessFeatureEnabler object
     * @param seamlessFeatureEnabler SeamlessFeatureEnabler object
     */
    fun setSeamlessFeatureEnabler(seamlessFeatureEnabler: SeamlessFeatureEnabler?) {
        // Passing null detaches the current enabler so later requests become no-ops.
        AppSwitchFeatureHandler.seamlessFeatureEnabler = seamlessFeatureEnabler
    }
}
