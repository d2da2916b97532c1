// Stand-in for the MicroVPN SDK's WebViewClientProxy (com.pelvaro.mvpn.proxy, not in the first commit): whether the
// local proxies serve a WebView that was handed to the tunnel, whose requests they then check by the WebView's user
// agent rather than by the proxy's Proxy-Authorization. A WebView is handed over through
// MicroVPNSDK.enableWebViewObjectForNetworkTunnel, which needs a tunnel that a managing Secure Hub sets up; this
// machine has none (see MicroVPNSDK), so no WebView is proxied and the proxies check each request's proxy id.
package com.pelvaro.mvpn.proxy;

public final class WebViewClientProxy {
    private static volatile boolean webViewMode;

    private WebViewClientProxy() {
    }

    public static boolean isEnabled() {
        return webViewMode;
    }

    public static boolean isWebViewMode() {
        return webViewMode;
    }

    public static boolean isRequestCheckEnabled() {
        return webViewMode;
    }

    public static boolean isUserAgentCheckRequired() {
        return webViewMode;
    }
}
