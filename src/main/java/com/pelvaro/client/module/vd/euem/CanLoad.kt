/*
 * Decides whether the Euem virtual driver loads: shouldLoad ignores the profile, logs the status
 * and always returns true.
 */
package com.pelvaro.client.module.vd.euem

import com.pelvaro.client.module.BaseCanLoad
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.util.LogFacade

class CanLoad : BaseCanLoad() {
    var TAG = "EuemVirtualDriver"
    override fun shouldLoad(profile: Profile): Boolean {
        val isEnabled = true
        LogFacade.logInfoFeature(TAG, "VirtualDrivers", "Euem Virtual Driver load status: $isEnabled")
        return isEnabled
    }
}
