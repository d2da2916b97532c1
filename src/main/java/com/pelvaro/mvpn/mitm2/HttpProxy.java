package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.net.TrafficStats;

import app.cert.Logger2;
import app.proxy.AgSocketFactory;
import com.pelvaro.cck.CCK;
import com.pelvaro.cck.jsse.provider.CitrixJSSEProvider;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.SocketFactory;

public class HttpProxy implements Runnable {
    private static boolean fipsEnabled;
    private static Logger2 log = Logger2.getInstance();
    private static boolean libraryLoaded = false;
    private ConnectionPool secureConnector;
    private ServerSocket serverSocket = null;
    private MitmServer plainConnector;
    private String host;

    public HttpProxy(Context context, String agUrl, ArrayList<String> authSites, TunnelConfiguration config) {
        this.host = agUrl;
        try {
            // Port 0 lets the OS pick a free port and 200 is the accept backlog. On failure the
            // constructor returns early, so getPort gives -1 and run exits at once.
            this.serverSocket = new ServerSocket(0, 200, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            log.error("MVPN-MITM-HttpProxy", "Failed to create a socket: " + e.getMessage());
            return;
        }
        // The native library is loaded before the provider is installed and FIPS mode is set; any
        // of these steps can throw RuntimeException out of the constructor.
        if (config.isFipsMode()) {
            loadSslLibrary();
            // Position 1 makes provider lookups prefer this provider over the ones already
            // registered.
            Security.insertProviderAt(new CitrixJSSEProvider("v14.2.2.171") { }, 1);
            setFipsMode(1);
        }
        // Ensures both factories get non-null split-tunnel rules, since connect calls shouldTunnel
        // on them for AG requests.
        if (config.getSplitTunnelRules() == null) {
            config.setSplitTunnelRules(new SplitTunnelRules(config));
        }
        Map<String, RequestRewriter> connectors = new HashMap<>();
        Map<String, SocketFactory> plainSocketFactories = new HashMap<>();
        Map<String, SocketFactory> socketFactories = new HashMap<>();
        // The two sets differ only in the direct entry: the platform default factory for plain and
        // the client-certificate factory for secure. Both use an AgSocketFactory over the
        // client-certificate factory for AG and share one rewriter map.
        plainSocketFactories.put("direct", SocketFactory.getDefault());
        plainSocketFactories.put("AG", new AgSocketFactory(ClientCertSocketFactory.getSocketFactory(context)));
        socketFactories.put("direct", ClientCertSocketFactory.getSocketFactory(context));
        socketFactories.put("AG", new AgSocketFactory(ClientCertSocketFactory.getSocketFactory(context)));
        RequestRewriter direct = new DirectRewriter();
        // Flag for the AG rewriter: true unless the configuration is direct and mode switching is
        // off.
        boolean z = !config.isDirect() || config.isModeSwitching();
        connectors.put("direct", direct);
        connectors.put("AG", AgRequestRewriter.create(z, authSites));
        ConnectionFactory secureConnFactory = new ConnectionFactory(config.getSplitTunnelRules(), socketFactories, connectors, context);
        Security.removeProvider("CitrixJSSE");
        // Both connectors start in mode "AG" with the same mode-switching flag; they differ only
        // in which ConnectionFactory they use.
        this.secureConnector = new ConnectionPool(context, "AG", config.isModeSwitching(), secureConnFactory);
        this.plainConnector = new MitmServer(context, "AG", config.isModeSwitching(), new ConnectionFactory(config.getSplitTunnelRules(), plainSocketFactories, connectors, context));
    }

    /**
     * Sets the mode only when it differs, re-reads it and throws if it still does not match, so a
     * failed switch aborts construction.
     */
    private static void setFipsMode(int mode) {
        int currentMode = CitrixSSLSocketFactory.getFIPSMode();
        if (currentMode != mode) {
            CitrixSSLSocketFactory.setFIPSMode(1);
            currentMode = CitrixSSLSocketFactory.getFIPSMode();
        }
        log.debug("MVPN-MITM-HttpProxy", "set FIPS Mode to " + currentMode);
        if (currentMode != mode) {
            throw new RuntimeException("Failed to set FIPS mode to " + mode);
        }
    }

    /**
     * Static flag kept apart from config.isFipsMode(), which is what the constructor checks.
     */
    public static void setFipsEnabled(boolean isFipsEnabled) {
        fipsEnabled = isFipsEnabled;
    }

    public static boolean isFipsEnabled() {
        return fipsEnabled;
    }

    /**
     * libraryLoaded is set only after loading and SDK setup succeed, so after a failure a later
     * call tries again.
     */
    private static void loadSslLibrary() {
        if (!libraryLoaded) {
            try {
                System.loadLibrary("cck");
                log.debug("MVPN-MITM-HttpProxy", "Successfully loaded SSL library");
                CCK.enableTraces(false);
                CitrixSSLSocketFactory.setupSSLSDK();
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                throw new RuntimeException("Failed to enable FIPS mode, failed to load SSL library");
            }
        }
    }

    /**
     * Closing the socket makes a blocked accept() in run throw; run then sees the socket as null
     * and shuts its pool down.
     */
    public void stop() {
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException e) {
                log.warning("MVPN-MITM-HttpProxy", "Exception thrown closing socket = " + e.getMessage());
            }
            this.serverSocket = null;
        }
    }

    public int getPort() {
        if (this.serverSocket == null) {
            return -1;
        }
        return this.serverSocket.getLocalPort();
    }

    public String getHost() {
        return this.host;
    }

    /**
     * A proxy that never bound, or has been stopped, counts as stopped.
     */
    public boolean isStopped() {
        return this.serverSocket != null ? this.serverSocket.isClosed() : true;
    }

    @Override
    public void run() {
        // Tags traffic from the accept thread with its thread id in Android's network statistics.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        // Core size 40 and maximum 80, but the unbounded queue means the pool never grows past its
        // core, so at most 40 tasks run at once.
        ExecutorService threadPool = ThreadPools.create(40);
        while (true) {
            if (this.serverSocket != null && !this.serverSocket.isClosed()) {
                try {
                    // accept() blocks; any exception, including the one raised when stop closes
                    // the socket, is only logged before the loop re-checks the socket.
                    threadPool.submit(new ProxyTask(this.serverSocket.accept(), this.secureConnector, this.plainConnector));
                } catch (Exception e) {
                    log.errorWithThrowable("MVPN-MITM-HttpProxy", e.getLocalizedMessage(), e);
                }
            } else {
                // ThreadPools.shutdown cancels tracked socket tasks and waits up to five seconds
                // before run returns.
                threadPool.shutdown();
                return;
            }
        }
    }
}
