package com.pelvaro.client.Receiver.repository.android.webview;

import android.content.Context;
import android.webkit.WebView;

import com.pelvaro.client.Receiver.contracts.MainScreenView;

/**
 * The store's web view: its page, window, certificate and file chooser events go to the main
 * screen's presenter.
 */
public class CWebView extends WebView {

    public CWebView(Context context) {
        super(context);
    }

    public void setMainScreenView(MainScreenView mainScreenView) {
        setWebViewClient(new LoggingWebViewClient(mainScreenView));
        setWebChromeClient(new LoggingWebChromeClient(mainScreenView));
    }
}
