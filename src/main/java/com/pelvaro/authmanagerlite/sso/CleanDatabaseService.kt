/*
 * Wipes stored user info data both locally and in each trusted package. It has the same
 * CallSelfAndTrustedAppsService shape as the auth-domain cleanup, but carries no payload of its
 * own.
 */
package com.pelvaro.authmanagerlite.sso

import app.security2.AppRequestClient
import app.security2.TrustedPackageChecker
import userinfo.UserInfoDbHelper
import com.pelvaro.authmanagerlite.AMLKoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class CleanDatabaseService() : CallSelfAndTrustedAppsService() {

    private val trustedAppsStore: TrustedPackageChecker by inject()

    private val appRequestClient: AppRequestClient by inject()

    private val userInfoDbHelper: UserInfoDbHelper by inject(named("userInfoDBHelperName"))

    /**
     * data is ignored here. Each trusted package gets a clean request on v1/cleanDatabase, and the
     * returned count goes only to the log.
     */
    override fun dispatch(data: String) {
        val trustedPackages = trustedAppsStore.getTrustedPackages(context)
        trustedPackages.forEach {
            val count = appRequestClient.clean(it, "v1/cleanDatabase")
            logger.log("CleanDatabaseService", "!@ deleted $count for app $it")
        }
    }

    override fun process(data: String) {
        val count = userInfoDbHelper.cleanDatabase()
        logger.log("CleanDatabaseService", "!@ deleted $count for self")
    }
    
    override fun onStart(data: String) {
    }

    
    override fun isValid(data: String) : Boolean {
        return true
    }

    companion object : AMLKoinComponent {
        /**
         * Passes the fixed string "data" as the payload, since neither process nor dispatch reads
         * it.
         */
        fun countDeletedDatabases(): Int {
            return CallSelfAndTrustedAppsService.scheduleJob("data", 4, CleanDatabaseService::class.java.name)
        }
    }
}
