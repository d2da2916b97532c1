/*
 * Decides whether the application protection virtual driver loads by reading a feature flag named
 * by a string resource, passing true as the fallback and logging the outcome.
 */
package com.pelvaro.client.module.vd.appp

import app.resources.ResourceIds
import audio.FeatureFlags
import com.pelvaro.client.module.BaseCanLoad
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.util.LogFacade

class CanLoad : BaseCanLoad() {

    override fun shouldLoad(profile: Profile): Boolean {

        val context = SessionManager.getInstance().context
        //Return the status for Application Protection Virtual Driver based on the Feature Flag.
        val load = FeatureFlags.getInstance().getBoolean(context.getString(ResourceIds.RBH_CFG_APPLICATION_PROTECTION_ENABLED), true)
        LogFacade.logInfoFeature(ApppConstants.TAG, "VirtualDrivers", "Application protection Virtual Driver load status: $load")
        // If the flag lookup returned null, the !! throws a NullPointerException instead of
        // returning false.
        return load!!
    }
}
