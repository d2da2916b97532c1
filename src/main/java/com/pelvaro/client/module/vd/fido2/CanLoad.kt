/*
 * Decides whether the FIDO2 virtual driver is loaded: it ignores the passed profile, logs the
 * outcome under TAG and always answers true.
 */
package com.pelvaro.client.module.vd.fido2

import com.pelvaro.client.module.BaseCanLoad
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.util.LogFacade

class CanLoad : BaseCanLoad() {

    var TAG = "FIDO2VIRTUALDRIVER"

    override fun shouldLoad(profile: Profile): Boolean {
        val support = true
        SessionManager.getInstance().context
        LogFacade.log(TAG, "VirtualDrivers", "FIDO2 Virtual Driver load status: $support")
        return support
    }
}
