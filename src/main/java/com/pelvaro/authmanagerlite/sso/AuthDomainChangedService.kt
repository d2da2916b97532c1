/*
 * Clears rows tied to an old auth domain, both in this app's user info database and in every
 * trusted package, as a CallSelfAndTrustedAppsService subclass. process handles the local delete,
 * and dispatch asks each trusted package through AppRequestClient. The companion hands the old
 * domain to the shared scheduleJob.
 */
package com.pelvaro.authmanagerlite.sso

import app.security2.AppRequestClient
import app.security2.TrustedPackageChecker
import userinfo.UserInfoDbHelper
import com.pelvaro.authmanagerlite.AMLKoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class AuthDomainChangedService(): CallSelfAndTrustedAppsService() {

    private val trustedAppsStore: TrustedPackageChecker by inject()

    private val appRequestClient: AppRequestClient by inject()

    private val userInfoDbHelper: UserInfoDbHelper by inject(named("userInfoDBHelperName"))

    /**
     * Sends one v1/authDomainChanged request with the old domain to each trusted package. An empty
     * package list sends nothing, and each returned count is only logged.
     */
    override fun dispatch(oldAuthDomain: String) {
        val trustedPackages = trustedAppsStore.getTrustedPackages(context)
        trustedPackages.forEach { pkg ->
            val count = appRequestClient.deleteForApp(pkg, "v1/authDomainChanged", oldAuthDomain)
            logger.log("AuthDomainChangedService", "!@ deleted $count for app $pkg")
        }
    }

    /**
     * Accepts any input, so no check gates this cleanup.
     */
    override fun isValid(data: String): Boolean {
        return true
    }

    override fun onStart(data: String) {
    }

    override fun process(oldAuthDomain: String) {
        val count = userInfoDbHelper.removeAuthDomainChanged(oldAuthDomain)
        logger.log("AuthDomainChangedService", "!@ deleted $count for self")
    }

    companion object : AMLKoinComponent {
        fun countDeletedForAuthDomain(oldAuthDomain: String): Int {
            return CallSelfAndTrustedAppsService.scheduleJob(oldAuthDomain, 3, AuthDomainChangedService::class.java.name)
        }
    }
}
