// Stand-in for the MVPN SDK's AuthSSO proxy Helper (the micro-VPN library, not in the first commit and served by no
// registry). v() and isVerboseLoggingEnabled() say whether header and param values may be logged, which here follows
// Android's log level for the "MVPN" tag (off unless set to VERBOSE). The local proxy trusts a client by the tunnel's
// proxy id, as the app's own clients send it (app.network.ProxyConnections, UserAgentInterceptor): in a
// "Basic base64(id:id)" Proxy-Authorization, or at the end of the User-Agent. The gateway is that of the managing MAM
// client's tunnel configuration, and the user agent replacement is the one last handed in.
package com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.TunnelState;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public class Helper {
    private static volatile Pair<String, String> userAgentReplacement;

    public static boolean v() {
        return Log.isLoggable("MVPN", Log.VERBOSE);
    }

    public static boolean isVerboseLoggingEnabled() {
        return v();
    }

    public static TunnelConfiguration getGatewayInfo() {
        Context context = MamSdk.getAppContext();
        return context == null ? null : TunnelConfiguration.getInstance(context);
    }

    public static void updateUserAgent(Pair<String, String> replacement) {
        userAgentReplacement = replacement;
    }

    public static Pair<String, String> getUserAgentReplacement() {
        return userAgentReplacement;
    }

    /** The tunnel's proxy id, which a trusted client's User-Agent carries; "" without a tunnel. */
    public static String getTrustedUserAgent() {
        String proxyId = proxyId();
        return proxyId == null ? "" : proxyId;
    }

    public static boolean isValidProxyAuthorization(String authorization) {
        String proxyId = proxyId();
        if (TextUtils.isEmpty(proxyId) || authorization == null || !authorization.trim().startsWith("Basic ")) {
            return false;
        }
        try {
            String credentials = new String(Base64.decode(authorization.trim().substring(6).trim(), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            return credentials.equals(proxyId + ":" + proxyId);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A request from a trusted client: its User-Agent ends with the proxy id, or its Proxy-Authorization is valid. */
    public static boolean isValidRequest(HttpRequest request) {
        String proxyId = proxyId();
        Header userAgent = request.getFirstHeader("User-Agent");
        if (!TextUtils.isEmpty(proxyId) && userAgent != null && userAgent.getValue().trim().endsWith(proxyId)) {
            return true;
        }
        Header authorization = request.getFirstHeader("Proxy-Authorization");
        return authorization != null && isValidProxyAuthorization(authorization.getValue());
    }

    /** Takes the proxy's own marks off a request before it leaves: the Proxy-Authorization and the proxy id. */
    public static void prepareRequest(HttpRequest request) {
        request.removeHeaders("Proxy-Authorization");
        String proxyId = proxyId();
        Header userAgent = request.getFirstHeader("User-Agent");
        if (!TextUtils.isEmpty(proxyId) && userAgent != null && userAgent.getValue().trim().endsWith(proxyId)) {
            String value = userAgent.getValue().trim();
            request.setHeader("User-Agent", value.substring(0, value.length() - proxyId.length()).trim());
        }
    }

    public static void processRequest(HttpRequest request) {
        prepareRequest(request);
    }

    /** Closes the client's socket of the connection ("mitmsocket"). */
    public static void closeConnection(HttpContext context) {
        Socket socket = (Socket) context.getAttribute("mitmsocket");
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed by the client.
            }
        }
    }

    private static String proxyId() {
        Context context = MamSdk.getAppContext();
        TunnelState state = context == null ? null : MicroVPNTunnelHelper.A(context);
        return state == null ? null : state.getProxyId();
    }
}
