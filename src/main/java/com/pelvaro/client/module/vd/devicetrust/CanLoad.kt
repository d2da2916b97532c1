/*
 * Decides whether the device trust virtual driver loads. It looks up the feature key in app
 * resources through the session manager's context and reads that flag, defaulting to false when
 * the flag is unset. It then logs the outcome and returns it.
 */
package com.pelvaro.client.module.vd.devicetrust

import com.pelvaro.client.module.BaseCanLoad
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.util.LogFacade
import audio.FeatureFlags
import app.resources.ResourceIds

class CanLoad : BaseCanLoad() {
    override fun shouldLoad(profile: Profile): Boolean {
        // The driver loads only when the device trust setting is enabled
        val enabled =
            FeatureFlags.getInstance().getValue(
                SessionManager.getInstance().getContext().getString(ResourceIds.deviceTrustFeatureKey),
                false
            )
        LogFacade.logger.logInfoFeature(
            DeviceTrustConstants.TAG,
            "VirtualDrivers",
            "Device Trust Virtual Driver load status: $enabled"
        )
        return enabled
    }
}
