// Stand-in for the entry point of the MicroVPN SDK (com.pelvaro.mvpn.api.MicroVPNSDK), which the first commit calls
// but does not ship. Its tunnel runs over a gateway session that a managing Secure Hub sets up, and neither can be had
// on this machine, so it answers as an app that no Secure Hub manages: startTunnel tells the caller's Messenger
// NO_NETWORK_CONNECTION without a network and FOUND_NON_MANAGED_APP otherwise, no WebView is tunnelled
// (NetworkTunnelNotStartedException) and there is no tunnel certificate.
package com.pelvaro.mvpn.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvaro.mvpn.exception.MvpnException;
import com.pelvaro.mvpn.exception.NetworkTunnelNotStartedException;

import java.security.cert.Certificate;

public final class MicroVPNSDK {
    private MicroVPNSDK() {
    }

    public static void startTunnel(Context context, Messenger messenger, Bundle bundle) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        ResponseStatusCode status = network != null && network.isConnected()
                ? ResponseStatusCode.FOUND_NON_MANAGED_APP : ResponseStatusCode.NO_NETWORK_CONNECTION;
        try {
            messenger.send(Message.obtain(null, status.getValue()));
        } catch (RemoteException e) {
            // The caller's process is gone; there is no one left to tell.
        }
    }

    public static void stopTunnel(Context context) {
        // No tunnel is ever started, so there is none to stop.
    }

    public static void enableWebViewObjectForNetworkTunnel(Context context, WebView webView) throws MvpnException {
        throw new NetworkTunnelNotStartedException("No MicroVPN tunnel is running");
    }

    public static void enableWebViewObjectForNetworkTunnel(Context context, WebView webView, WebViewClient client)
            throws MvpnException {
        throw new NetworkTunnelNotStartedException("No MicroVPN tunnel is running");
    }

    public static Certificate getTunnelCertificate(Context context) throws MvpnException {
        throw new NetworkTunnelNotStartedException("No MicroVPN tunnel is running");
    }
}
