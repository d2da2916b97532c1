package com.pelvaro.client.Receiver.repository.android.webview;

import android.content.Context;
import android.webkit.WebView;

import com.pelvaro.client.Receiver.contracts.MainScreenView;

/**
 * The store's web view: the main screen's presenter drives its navigation once it is attached.
 */
public class CWebView extends WebView {

    public CWebView(Context context) {
        super(context);
    }

    public void setMainScreenView(MainScreenView mainScreenView) {
        mainScreenView.attachWebView(this);
    }
}
