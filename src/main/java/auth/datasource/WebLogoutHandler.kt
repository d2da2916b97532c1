/*
 * Handles a token event by asking the injected helper for a custom tab package and, when one is
 * found, starting the logout activity for the given URL from the injected context.
 */
package auth.datasource

import android.content.Context
import app.customtab.CustomTabsHelper
import auth.token.TokenListener
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.customtab.CCTabDSAuthLogoutActivity
import logging.Logger2
import org.koin.core.inject

/*
 *  Opens the logout url in a custom tab when a custom tab package is available
 */
internal class WebLogoutHandler : TokenListener, AMLKoinComponent {
    private val logTag = "WebLogoutImpl"

    /**
     * Context, helper and logger are injected lazily through Koin and resolved on the first
     * onTokenEvent call.
     */
    private val context = inject<Context>()
    private fun getContext() = context.value

    private val ccTabPackageProviderLazy = inject<CustomTabsHelper>()
    private fun getCcTabPackageProvider() = ccTabPackageProviderLazy.value

    private val loggerLazy = inject<Logger2>()
    private fun getLogger() = loggerLazy.value

    override fun onTokenEvent(logoutUrl: String) {
        val ccTabPackageName = getCcTabPackageProvider().resolveCustomTabPackage(getContext())
        getLogger().log(logTag, "!@ package name for cc tabs $ccTabPackageName")
        // A null or empty package name drops the event, leaving only the log line.
        if (!ccTabPackageName.isNullOrEmpty()) {
            // Launch custom tabs to logout service
            val intent = CCTabDSAuthLogoutActivity.launcherFactory(getContext(), logoutUrl)
            getContext().startActivity(intent)
        }
    }
}
