/*
 * Decides whether the NSAP virtual driver loads using only the NSAP feature flag, ignoring the
 * profile, and logs the result.
 */
package com.pelvaro.client.module.vd.nsap

import com.pelvaro.client.module.BaseCanLoad
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.util.LogFacade

class CanLoad : BaseCanLoad() {
    override fun shouldLoad(profile: Profile?): Boolean {
        // check if the featureFlag is enabled
        val loadVD = isNSAPEnabledInFeatureFlag()
        LogFacade.logVerbose(CtxNSAPConstants.NSAP_LOGGER_TAG, "VirtualDrivers", "NSAP Virtual Driver load status: $loadVD.")

        return loadVD
    }
}
