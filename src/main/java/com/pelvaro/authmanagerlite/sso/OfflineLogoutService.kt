/*
 * Schedules a LogoutService job under fixed job ID 2 with the store URL as its payload, and treats
 * every payload as valid.
 */
package com.pelvaro.authmanagerlite.sso

import com.pelvaro.authmanagerlite.AMLKoinComponent

class OfflineLogoutService : LogoutService() {
    // FIXME : always true ?
    override fun isValid(storeUrl: String): Boolean {
        return true
    }

    companion object : AMLKoinComponent {
        fun scheduleLogout(storeUrl: String): Int {
            return CallSelfAndTrustedAppsService.scheduleJob(storeUrl, 2, OfflineLogoutService::class.java.name)
        }
    }
}
