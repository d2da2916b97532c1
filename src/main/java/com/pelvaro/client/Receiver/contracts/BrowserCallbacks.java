/*
 * Declares the callbacks a browser host uses for app launching, file choosing, context menus,
 * reloads, certificate errors and resource handlers. The nested defaults class holds static
 * helpers that fill in an omitted extra argument before calling the real interface method.
 */
package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.webkit.ValueCallback;

public interface BrowserCallbacks {
    boolean isAppInstalled(String packageName, Uri uri, String extra);

    boolean isHandlingLink();

    void launchApp(String packageName, Uri uri, String extra);

    boolean openFileChooser(ValueCallback valueCallback);

    void onActionModeStarted(ActionMode actionMode);

    void populateContextMenu(ContextMenu contextMenu, String url);

    void reload();

    boolean handleSslError(String url, SslCertificate sslCertificate);

    NtlmLoginDetails getResourceHandler(String url);

    /**
     * Both helpers read the caller's mask bit by bit, and the bit with value 4 marks the third
     * argument, extra, as omitted. A non-null handler is rejected with
     * UnsupportedOperationException before any call is made.
     */
    abstract class BrowserCallbackDefaults {
        public static /* synthetic */ boolean isAppInstalled$default(BrowserCallbacks browserCallbacks, String packageName, Uri uri, String extra, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: isAppInstalled");
            }
            // With mask 4, 5, 6 or 7, extra becomes null; with mask 0 to 3 the passed extra is
            // kept, since for example 3 & 4 is 0.
            if ((mask & 4) != 0) {
                extra = null;
            }
            return browserCallbacks.isAppInstalled(packageName, uri, extra);
        }

        public static /* synthetic */ void launchApp$default(BrowserCallbacks browserCallbacks, String packageName, Uri uri, String extra, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: launchApp");
            }
            if ((mask & 4) != 0) {
                extra = null;
            }
            browserCallbacks.launchApp(packageName, uri, extra);
        }
    }
}
