/*
 * Launches a custom tab on a logout URL and finishes once the user returns to this activity.
 * launcherFactory puts the URL in an extra. onCreate opens the tab with the tab session and
 * browser package from the two injected helpers. The first onResume only sets a flag, so the
 * activity closes on the second.
 */
package com.pelvaro.authmanagerlite.customtab

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import app.customtab.CustomTabActivityHelper
import app.customtab.CustomTabsHelper
import com.pelvaro.authmanagerlite.AMLKoinComponent
import org.koin.core.inject

/**
 * Opens the store's logout URL (auth.datasource.WebLogoutHandler) in a custom tab, so that the
 * browser's sign-in cookies are cleared, and closes when the user comes back.
 */
class CCTabDSAuthLogoutActivity : Activity(), AMLKoinComponent {

    private val tabHelper by inject<CustomTabActivityHelper>()
    private val packages by inject<CustomTabsHelper>()
    /**
     * Stays false until the first onResume; after that, any further resume means the tab has been
     * left.
     */
    private var launched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val logoutUrl = intent.getStringExtra(EXTRA_LOGOUT_URL)
        if (logoutUrl == null) {
            finish()
            return
        }
        val customTabsIntent = CustomTabsIntent.Builder(tabHelper.getCustomTabSession()).build()
        tabHelper.launchCustomTab(packages.resolveCustomTabPackage(this), this, customTabsIntent, Uri.parse(logoutUrl))
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate directly while the tab is still opening, so it only
        // sets the flag; finishing there would close the activity before the user ever used the
        // tab.
        if (launched) finish() else launched = true
    }

    companion object {
        private const val EXTRA_LOGOUT_URL = "extra_logout_url"

        @JvmStatic
        fun launcherFactory(context: Context, logoutUrl: String): Intent =
            Intent(context, CCTabDSAuthLogoutActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_LOGOUT_URL, logoutUrl)
    }
}
