/*
 * Opens upstream connections for the proxy. connect picks a socket factory and a request rewriter
 * by mode key, creates the socket and wraps it in a ProxyConnection. For mode "AG", the
 * split-tunnel rules may downgrade the request to "direct" unless the host matches the gateway
 * host reported by Helper. The new connection is also stored in the HttpContext under
 * "wrappedSocket", where the response interceptors read it back.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.text.TextUtils;

import app.cert.Logger2;
import quavalix.QuavaLixManager;
import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.protocol.HttpContext;

public class ConnectionFactory {
    private static Logger2 log = Logger2.getInstance();
    private Context context;
    private Map connectors;
    private Map socketFactories;
    private SplitTunnelRules tunnelRules;

    public ConnectionFactory(SplitTunnelRules splitTunnelRules, Map<String, SocketFactory> socketFactories, Map<String, RequestRewriter> connectors, Context context) {
        this.socketFactories = socketFactories;
        this.connectors = connectors;
        this.tunnelRules = splitTunnelRules;
        this.context = context;
    }

    public ProxyConnection connect(String mode, String host, int port, HttpContext httpContext) throws IOException {
        boolean isAg = false;
        String actualMode = mode;
        if (actualMode.equals("AG")) {
            String agHostName;
            // This is a substring test: a host "b.c" counts as the gateway when the gateway host
            // is "a.b.c".
            if (Helper.getGatewayInfo() != null && !TextUtils.isEmpty(agHostName = Helper.getGatewayInfo().getAgHost()) && agHostName.contains(host)) {
                isAg = true;
            }
            // Hosts outside the tunnel rules go direct unless they are the gateway itself
            if (!this.tunnelRules.shouldTunnel(host) && !isAg) {
                actualMode = "direct";
            }
        }
        log.debug("MVPN-MITM-ConnectFactory", "******* Establishing a new connection to " + host + ":" + Integer.toString(port) + " mode:" + actualMode);
        // A mode key missing from the map gives null, and createSocket then throws
        // NullPointerException; the maps built by HttpProxy hold only "direct" and "AG".
        SocketFactory factory = (SocketFactory) this.socketFactories.get(actualMode);
        // Records the downgrade, so interceptors reading "modeSwitching" see false and do not try
        // a further fallback; when the mode is unchanged the attribute is left as it was.
        if (!actualMode.equals(mode)) {
            httpContext.setAttribute("modeSwitching", Boolean.valueOf(false));
        }
        Socket socket = factory.createSocket(host, port);
        // Only SSL sockets in AG mode get their peer chain checked. getSession completes the
        // handshake, and any failure, including a chain rejected by validateCertificate, becomes
        // an IOException, so no ProxyConnection is built; an empty chain is only logged.
        if (actualMode.equals("AG") && (socket instanceof SSLSocket)) {
            try {
                SSLSession session = ((SSLSocket) socket).getSession();
                Certificate[] certs = session.getPeerCertificates();
                if (certs == null || certs.length <= 0) {
                    log.debug("MVPN-MITM-ConnectFactory", "No certificates in session");
                } else {
                    QuavaLixManager.getInstance().validateCertificate(session.getPeerHost(), certs);
                }
            } catch (Exception e) {
                log.errorWithThrowable("MVPN-MITM-ConnectFactory", "Failed pinned certificate verification.", e);
                throw new IOException(e);
            }
        }
        ProxyConnection conn = new ProxyConnection(socket, (RequestRewriter) this.connectors.get(actualMode), actualMode);
        httpContext.setAttribute("wrappedSocket", conn);
        return conn;
    }
}
