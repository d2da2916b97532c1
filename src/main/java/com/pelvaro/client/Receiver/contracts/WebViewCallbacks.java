/*
 * Callbacks a WebView host implements: SSL error decisions by server URL and certificate, the
 * NtlmLoginDetails from getRenderer per host, script results, URL overriding, the end of an action
 * mode, filling a context menu, and page load.
 */
package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public interface WebViewCallbacks {
    boolean onSslError(String serverUrl, SslCertificate certificate);

    NtlmLoginDetails getRenderer(String host);

    boolean onScriptResult(ValueCallback<?> callback);

    boolean shouldOverrideUrl(Uri url);

    void onActionModeFinished(ActionMode mode);

    void populateContextMenu(ContextMenu menu, String userAgent);

    void onPageLoaded(WebView view);
}
