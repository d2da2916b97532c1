package com.pelvaro.authmanagerlite.customtab

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import app.customtab.AuthWebViewClient
import app.customtab.NavigationFinishedCallback
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.sdk.auth.api.AuthSDK

/**
 * The sign-in page in a WebView, the fallback of the custom tab (app.customtab.WebViewLauncher):
 * it loads "web_view_url" and closes once the page's navigation has settled.
 */
class WebViewActivity : Activity(), NavigationFinishedCallback {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = AuthWebViewClient(this)
        setContentView(webView)
        AuthSDK.getIamlClientDependencyProxy().onEvent(EventConstant.LOGIN_USING_WEBVIEW)
        intent.getStringExtra("web_view_url")?.let { webView.loadUrl(it) } ?: finish()
    }

    override fun onNavigationFinished() {
        setResult(RESULT_OK)
        finish()
    }
}
