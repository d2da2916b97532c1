/*
 * Logs a store URL's session out locally and in each trusted package, and also clears WebView
 * session cookies. isValid uses the stored Athena and OIDC tokens to decide whether the logout is
 * accepted. process removes the store's local rows, and dispatch sends a v1/logout request with
 * the URL to every trusted package.
 */
package com.pelvaro.authmanagerlite.sso

import android.webkit.CookieManager
import app.security2.AppRequestClient
import app.security2.TrustedPackageChecker
import userinfo.UserInfoDbHelper
import auth.token.TokenVerifier
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

open class LogoutService : CallSelfAndTrustedAppsService() {

    private val appRequestClient: AppRequestClient by inject()

    private val trustedAppsStore: TrustedPackageChecker by inject()

    private val athenaTokenStore: TokenVerifier by inject(named("primaryTokenAthenaNwkDataSourceName"))

    private val oidcTokenStore: TokenVerifier by inject(named("primaryTokenOidcNwkDataSourceName"))

    private val userInfoDbHelper: UserInfoDbHelper by inject(named("userInfoDBHelperName"))

    override fun dispatch(storeUrl: String) {
        val trustedPackages = trustedAppsStore.getTrustedPackages(context)
        trustedPackages.forEach {
            val count = appRequestClient.logout(it, "v1/logout", storeUrl)
            logger.log("LogoutService", "!@ deleted $count for app $it")
        }
    }

    /**
     * Returns false only when an OIDC refresh entry exists and fails verifyCredentials; otherwise
     * it returns the Athena result. With no stored token response the Athena part is true, so a
     * store with no OIDC configuration and no token response passes.
     */
    override fun isValid(storeUrl: String): Boolean {
        val tokenResponse = userInfoDbHelper.getRequestTokenResponse(storeUrl)
        val isAthenaValid = if (tokenResponse != null) {
            athenaTokenStore.verifyToken(tokenResponse, storeUrl)
        } else true
        val oidcConfiguration = get<IAMLClientDependency>(named("amlClientDependencyWrapper")).getOIDCConfiguration(storeUrl)
        if (oidcConfiguration != null) {
            val cachedUserInfo = userInfoDbHelper.getRefreshToken(
                storeUrl,
                oidcConfiguration.athenaClientID,
                oidcConfiguration.scope
            )
            if (cachedUserInfo != null) {
                if (!oidcTokenStore.verifyCredentials(cachedUserInfo, storeUrl)) {
                    return false
                }
            } else {
                return isAthenaValid
            }
        } else {
            return isAthenaValid
        }

        return isAthenaValid
    }

    override fun process(storeUrl: String) {
        val count = userInfoDbHelper.removeLogoutStore(storeUrl)
        logger.log("LogoutService", "!@ deleted $count for self")
    }

    override fun onStart(data: String) {
        // Passing null to removeSessionCookies skips the completion callback, so the cookie
        // removal is not awaited.
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeSessionCookies(null)
    }

    companion object : AMLKoinComponent {
        /**
         * Schedules the job with the store URL as payload, and isValid, process and dispatch each
         * receive that URL.
         */
        fun countDeletedSessions(storeUrl: String): Int {
            return CallSelfAndTrustedAppsService.scheduleJob(storeUrl, 1, LogoutService::class.java.name)
        }
    }
}
