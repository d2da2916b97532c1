/*
 * Sets up and queries a local interception proxy from a tunnel configuration. initializeProxy
 * stores the configuration and its debug flag in static fields, then runs a fixed chain:
 * client-certificate socket factory, gateway session setup (running a suffix task when no cookie
 * is given), certificate pinning, adding the gateway host to the exclude list, a cookie check, and
 * finally starting ProxyServer. Each step reports a boolean instead of throwing. The socket
 * factory, suffix and cookie steps stop the chain when they return false. The other public helpers
 * close sockets quietly, match requests against an agent string, and answer split-tunnel queries
 * from the stored configuration.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.mitm.ClientCertHelper;
import app.tunnel2.ClientCertSocketFactory;
import app.tunnel2.TunnelExecutors;
import quavalix.QuavaLixManager;
import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.interception.GatewaySession;
import com.pelvaro.mvpn.interception.MitmLogger;
import com.pelvaro.mvpn.interception.ProxyServer;
import com.pelvaro.mvpn.interception.SbPathTask;
import com.pelvaro.mvpn.mitm2.Base64Decoder;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import http.HttpMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.concurrent.Future;

import app.cert.AppCertManager;

public class ProxyHelper {
    private static final MitmLogger logger = MitmLogger.getInstance();
    /**
     * Set by initializeProxy, or cleared to null when it gets none. willHostNameTunnel loads it
     * when it is still null, and every later split-tunnel query reuses it.
     */
    private static TunnelConfiguration tunnelConfiguration;
    /**
     * Copied from the configuration in initializeProxy; stays false until a non-null configuration
     * is given.
     */
    private static boolean debugEnabled = false;
    /**
     * Refreshes the app certificate only when none is cached, so calls made after one exists do no
     * refresh.
     */
    private static void ensureAppCert(Context context) {
        logger.info("MITMv2-ProxyHelper", "Fetching app cert...", null);
        if (AppCertManager.getInstance(context).getAppCert() == null) AppCertManager.getInstance(context).refreshAppCert(false);
    }
    /**
     * Appends the gateway session host to the exclude list, or creates a one-element LinkedList
     * when the configuration has none. GatewaySession must already be initialised, and calling
     * this again appends the host again.
     */
    private static void addGatewayToExcludeList(TunnelConfiguration tc) {
        if (tc.getTunnelExcludeDomainList() != null) tc.getTunnelExcludeDomainList().add(GatewaySession.getInstance().getHost());
        else {
            LinkedList<String> exclude = new LinkedList<>();
            exclude.add(GatewaySession.getInstance().getHost());
            tc.setTunnelExcludeDomainList(exclude);
        }
    }
    /**
     * A null socket is ignored and close failures are only logged, so cleanup code can call this
     * without handling IOException.
     */
    public static void closeServerSocket(ServerSocket socket) {
        logger.info("MITMv2-ProxyHelper", "Closing server socket: " + socket, null);
        try { if (socket != null) socket.close(); } catch (IOException e) { logger.info("MITMv2-ProxyHelper", "Failed to close socket, this can be ignored: " + e.getMessage(), null); }
    }
    /**
     * Same behaviour as closeServerSocket, but without logging the close itself.
     */
    public static void closeSocket(Socket socket) {
        try { if (socket != null) socket.close(); } catch (IOException e) { logger.info("MITMv2-ProxyHelper", "Failed to close socket, this can be ignored: " + e.getMessage(), null); }
    }
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
    /**
     * Tries a substring match on User-Agent first and looks at Basic credentials in
     * Proxy-Authorization only when that fails. For example, agent "X" matches User-Agent "Foo
     * X/1.0". A null request or null header set gives false.
     */
    public static boolean requestMatchesAgent(HttpMessage request, String agent) {
        if (request != null && request.getRequestHeaders() != null) {
            String userAgent = request.getRequestHeaders().getHeader("User-Agent");
            boolean matches = userAgent != null && userAgent.contains(agent);
            if (!matches) {
                String authHeader = request.getRequestHeaders().getHeader("Proxy-Authorization");
                if (authHeader != null) matches = matchBasicCredentials(authHeader, agent);
            }
            return matches;
        }
        return false;
    }
    /**
     * Initialises GatewaySession from the configured URL, cookie and user agent, records whether
     * the cookie has expired, and makes sure an app certificate exists. It returns false when the
     * configuration or URL is null or the host cannot be resolved. URI.create throws
     * IllegalArgumentException on a malformed URL, and this method does not catch it.
     */
    private static boolean configureGateway(Context context, TunnelConfiguration tunnelConfiguration) {
        logger.info("MITMv2-ProxyHelper", "Creating NetScaler Gateway Parameters...", null);
        boolean result = false;

        if (tunnelConfiguration == null || tunnelConfiguration.getUrl() == null) {
            logger.error("MITMv2-ProxyHelper", "Citrix Gateway URI not set in tunnel configuration.", null);
        } else {
            URI uri = URI.create(tunnelConfiguration.getUrl());
            try {
                GatewaySession.init(uri, tunnelConfiguration.getCookie(), tunnelConfiguration.getUserAgent());
                // validateCookie later reads the expired flag set here.
                tunnelConfiguration.setCookieExpired(GatewaySession.getInstance().isSessionCookieExpired(tunnelConfiguration.getCookie()));
                ensureAppCert(context);
                result = true;
            } catch (UnknownHostException e) {
                logger.error("MITMv2-ProxyHelper", "Could not obtain an IP for ", uri.getHost());
            }
        }
        if (!result) {
            logger.error("MITMv2-ProxyHelper", "Invalid gateway configuration, SecureBrowse will not start.", null);
        } else {
            logger.info("MITMv2-ProxyHelper", "Gateway parameters configured successfully.", null);
        }
        logger.info("MITMv2-ProxyHelper", "Creating NetScaler Gateway parameters returned " + result , null);
        return result;
    }
    /**
     * Success is judged by ProxyServer.isClosed2() after start returns, not only by start not
     * throwing; TunnelException and IOException both map to false.
     */
    private static boolean startProxyServer(Context context, TunnelConfiguration tunnelConfiguration, String secureBrowsePrefix) {
        logger.info("MITMv2-ProxyHelper", "Starting Proxy Server...", null);
        boolean result = false;
        try {
            ProxyServer.getInstance().start(context, tunnelConfiguration, secureBrowsePrefix);
            if (!ProxyServer.isClosed2()) {
                result = true;
                logger.info("MITMv2-ProxyHelper", "Proxy Server started successfully!", null);
            }
        } catch (TunnelException e) {
            logger.error("MITMv2-ProxyHelper", "Failed to start tunnel, invalid tunnel configuration.", null);
        } catch (IOException e) {
            logger.error("MITMv2-ProxyHelper", "Failed to start tunnel: " + e.getMessage(), null);
        }
        return result;
    }
    /**
     * Order matters here. The socket factory is set up first, GatewaySession must be initialised
     * before the exclude list and cookie check read it, and pinning is configured before the proxy
     * starts.
     */
    public static boolean initializeProxy(Context context, String secureBrowsePrefix, TunnelConfiguration tunnelConfiguration) {
        boolean result = false;
        boolean generateSuffix = false;
        logger.info("MITMv2-ProxyHelper", "Initializing proxy...", null);
        if (tunnelConfiguration == null)  {
            logger.error("MITMv2-ProxyHelper", "Invalid tunnel configuration.", null);
            // Clearing the field makes a later willHostNameTunnel call load the configuration
            // itself.
            ProxyHelper.tunnelConfiguration = null;
        } else {
            ProxyHelper.tunnelConfiguration = tunnelConfiguration;
            debugEnabled = tunnelConfiguration.isDebugEnabled();
            result = initClientCertSocketFactory(context, tunnelConfiguration);
            if (result) {
                // For this configuration type the gateway address comes from getUrl; otherwise it
                // comes from getAgAddress below.
                if (tunnelConfiguration.isSecureHubTunnelConfig()) {
                    generateSuffix = configureGateway(context, tunnelConfiguration);
                    if (generateSuffix) {
                        // With no cookie the suffix task decides the outcome; a supplied cookie is
                        // used as it is.
                        if (tunnelConfiguration.getCookie() == null) generateSuffix = setSecureBrowseSuffix(context, tunnelConfiguration);
                        else {
                            logger.info("MITMv2-ProxyHelper", "Using cookie from tunnel configuration: ", tunnelConfiguration.getCookie());
                            generateSuffix = true;
                        }
                    } else generateSuffix = true;
                } else {
                    try {
                        // URI.create can throw IllegalArgumentException here too; only an
                        // unresolvable host is caught.
                        GatewaySession.init(URI.create(tunnelConfiguration.getAgAddress()), tunnelConfiguration.getCookie(), tunnelConfiguration.getUserAgent());
                        generateSuffix = true;
                    } catch (UnknownHostException e3) {
                        logger.error("MITMv2-ProxyHelper", "Unknown host, VPN proxy will not be enabled: ", e3.getMessage());
                    }
                }
                if (generateSuffix) {
                    initCertPinning(tunnelConfiguration);
                    addGatewayToExcludeList(tunnelConfiguration);
                    // A false cookie check leaves the proxy unstarted and the method returns
                    // false.
                    if (validateCookie(tunnelConfiguration)) {
                        logger.info("MITMv2-ProxyHelper", "Starting VPN proxy...", null);
                        result = startProxyServer(context, tunnelConfiguration, secureBrowsePrefix);
                    } else result = false;
                } else result = generateSuffix;
            }
        }
        logger.info("MITMv2-ProxyHelper", "Initialize proxy successfully = " + result, null);
        return result;
    }
    // Decodes the Basic credentials of the header and checks them for the agent string.
    private static boolean matchBasicCredentials(String authHeader, String agent) {
        // Splitting on single spaces and reading the last two tokens turns "Basic <token>" into
        // scheme "Basic" and token "<token>"; any earlier tokens are ignored.
        String[] header = authHeader.split(" ");
        // A null or empty agent gives false here, even though an empty string would be contained
        // in any decoded credentials.
        if (header.length > 1 && !TextUtils.isEmpty(agent) && "Basic".equalsIgnoreCase(header[header.length - 2])) {
            // The bytes are turned into a String with the platform default charset; a null decode
            // result counts as no match.
            byte[] credBytes = Base64Decoder.decode(header[header.length - 1].getBytes());
            if (credBytes != null) return new String(credBytes).contains(agent);
            return false;
        }
        return false;
    }
    /**
     * configurePins is called on every initialisation, with or without keys, passing false
     * together with null when the configuration has no pinned keys.
     */
    private static void initCertPinning(TunnelConfiguration tunnelConfiguration) {
        logger.info("MITMv2-ProxyHelper", "Initializing cert pinning manager", null);
        if (tunnelConfiguration.getPinnedPublicKeys() == null) QuavaLixManager.getInstance().configurePins(null, false);
        else QuavaLixManager.getInstance().configurePins(tunnelConfiguration.getPinnedPublicKeys(), true);
    }
    /**
     * Gets the factory for this configuration and installs key managers wrapped by
     * ClientCertHelper. A null factory or a TunnelException gives false, which stops
     * initializeProxy before any gateway setup.
     */
    private static boolean initClientCertSocketFactory(Context context, TunnelConfiguration tunnelConfiguration) {
        logger.info("MITMv2-ProxyHelper", "Initializing ClientCertSslSocketFactory...", null);
        boolean result;
        try {
            ClientCertSocketFactory instance = ClientCertSocketFactory.getInstance(context, tunnelConfiguration);
            if (instance != null) {
                instance.setKeyManagers(ClientCertHelper.wrapKeyManagers(context, null));
                result = true;
            } else {
                logger.error("MITMv2-ProxyHelper", "Failed to instantiate Client Cert SSL Factory.", null);
                result =  false;
            }
        } catch (TunnelException e) {
            logger.error("MITMv2-ProxyHelper", "Failed to set keyManagers for Client Cert SSL Factory: " + e.getMessage(), null);
            result = false;
        }
        logger.info("MITMv2-ProxyHelper", "ClientCertSslSocketFactory initialized successfully? " + result, null);
        return result;
    }
    /**
     * Runs SbPathTask on the tunnel executor, blocks until it finishes, and returns its Boolean
     * result. Any exception, including interruption or a failure inside the task, becomes false.
     */
    public static boolean setSecureBrowseSuffix(Context context, TunnelConfiguration tunnelConfiguration) {
        logger.info("MITMv2-ProxyHelper", "Setting SecureBrowse suffix...", null);
        boolean result;
        try {
            // The app cert is fetched while the suffix task runs.
            Future future = TunnelExecutors.getExecutor().submit(new SbPathTask(tunnelConfiguration, context));
            ensureAppCert(context);
            // A null task result would throw NullPointerException on unboxing, which the catch
            // below turns into false.
            result = (Boolean) future.get();
        } catch (Exception e) {
            logger.error("MITMv2-ProxyHelper", "Exception caught" + e.getMessage(), null);
            result = false;
        }
        logger.info("MITMv2-ProxyHelper", "Setting SecureBrowse suffix returns " + result , null);
        return result;
    }
    /**
     * Only an expired configuration cookie can fail the check. It fails when GatewaySession
     * exists, the session itself is not expired, and the proxy is closed. A session still marked
     * expired is treated as a login in progress and gives true. An open proxy also gives true,
     * since the cookie was already updated there. With no session instance the result is true.
     */
    public static boolean validateCookie(TunnelConfiguration tunnelConfiguration) {
        logger.info("MITMv2-ProxyHelper", "Validating NetScaler Gateway cookie...", null);
        boolean result;
        if(tunnelConfiguration.isCookieExpired()) {
            GatewaySession instance = GatewaySession.getInstance();
            if (instance != null) {
                if (instance.isExpired()) {
                    logger.debug("MITMv2-ProxyHelper", "Login to gateway in progress, cookie not updated for VPN.", null);
                    result =  true;
                } else if (ProxyServer.isClosed2()) {
                    logger.error("MITMv2-ProxyHelper", "Failed to start proxy, invalid cookie!", null);
                    result = false;
                } else {
                    logger.debug("MITMv2-ProxyHelper", "Cookie updated in MITM, proxy is already started.", null);
                    result = true;
                }
            } else result = true;
        } else result = true;
        logger.info("MITMv2-ProxyHelper", "Is NetScaler Gateway cookie valid? " + result , null);
        return result;
    }
    @Keep
    public static boolean willHostNameTunnel(Context context, String host) {
        boolean willTunnel = false;
        try {
            // The configuration loaded here is stored in the shared static field, so later calls
            // skip the load.
            if (tunnelConfiguration == null) tunnelConfiguration = TunnelConfiguration.getInstance(context);
            // Without a configuration or split-tunnel rules the answer stays false, which means
            // the host is not tunnelled.
            if (tunnelConfiguration != null && tunnelConfiguration.getSplitTunnelRules() != null) willTunnel = tunnelConfiguration.getSplitTunnelRules().shouldTunnel(host);
            else logger.error("MITMv2-ProxyHelper", "Invalid tunnel configuration...", null);
        } catch (Exception e) {
            // Any exception from loading the configuration or matching the rules also leaves the
            // answer false.
            logger.error("MITMv2-ProxyHelper", "Exception occurred while calling willHostnameTunnel(): ", e.getMessage());
        }
        logger.debug("MITMv2-ProxyHelper", "willHostnameTunnel() = " + willTunnel, null);
        return willTunnel;
    }
}
