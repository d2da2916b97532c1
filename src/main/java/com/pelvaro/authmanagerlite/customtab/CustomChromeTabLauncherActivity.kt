package com.pelvaro.authmanagerlite.customtab

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import app.customtab.CustomTabActivityHelper
import app.customtab.CustomTabsHelper
import app.customtab.WebViewLauncher
import com.pelvaro.authmanagerlite.AMLKoinComponent
import org.koin.core.inject
import sessiontype.AuthType2
import kotlin.concurrent.thread

/**
 * Opens the sign-in page (app.customtab.CustomTabAuthLauncher's "extra_auth_uri") in a custom tab,
 * or in WebViewActivity when no browser supports custom tabs, and closes when the user comes back.
 */
class CustomChromeTabLauncherActivity : Activity(), AMLKoinComponent {

    private val tabHelper by inject<CustomTabActivityHelper>()
    private val packages by inject<CustomTabsHelper>()
    private var launched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.getParcelableExtra<Uri>("extra_auth_uri")
        val authType = intent.getSerializableExtra("extra_auth_type") as? AuthType2
        val storeUrl = intent.getStringExtra("extra_store_url")
        if (uri == null || authType == null || storeUrl == null) {
            finish()
            return
        }
        val packageName = packages.resolveCustomTabPackage(this)
        val customTabsIntent = CustomTabsIntent.Builder(tabHelper.getCustomTabSession()).build()
        // openAuthPage may fetch the device posture values over the network first.
        thread { tabHelper.openAuthPage(packageName, this, customTabsIntent, uri, authType, WebViewLauncher(), storeUrl) }
    }

    override fun onResume() {
        super.onResume()
        if (launched) finish() else launched = true
    }
}
