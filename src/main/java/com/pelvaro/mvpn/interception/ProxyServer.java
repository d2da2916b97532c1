/*
 * Runs a listening socket bound to loopback on an OS-chosen port and hands each accepted client
 * socket to a ProxyConnectionFactory on the tunnel executor. start records the secure-browse
 * prefix that RequestHandler reads through getSecureBrowsePrefix and creates the socket. For FIPS
 * configurations it also loads the native TLS library, installs the JSSE provider and switches
 * FIPS mode on before the accept loop is submitted. The server socket is static, so getLocalPort2,
 * isClosed2 and stop act on it without an instance. stop closes the socket, clears the field and
 * shuts the executor down.
 */
package com.pelvaro.mvpn.interception;

import app.tunnel2.TunnelExecutors;
import app.tunnel2.ProxyConnectionFactory;
import app.tunnel2.ServerTlsSocketFactory;

import android.content.Context;
import android.net.TrafficStats;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.jsse.provider.CitrixJSSEProvider;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.mitm.ProxyHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.Security;

public class ProxyServer {
    private final static MitmLogger logger = MitmLogger.getInstance();
    private static String secureBrowsePrefix;
    /**
     * Static, so a single listening socket exists at a time; null means not running, which
     * isClosed2 reports as closed.
     */
    private static ServerSocket serverSocket = null;
    private static ProxyServer instance = null;
    private ProxyConnectionFactory proxyHandler;

    /**
     * Guards loadSslLibrary so the native library load and SDK setup run once per ProxyServer
     * instance.
     */
    private boolean sslLoaded = false;

    public static synchronized ProxyServer getInstance() {
        if (instance == null) {
            instance = new ProxyServer();
        }
        return instance;
    }

    private void acceptLoop(Context applicationContext) {
        // Tags sockets opened on this thread with the thread id so TrafficStats attributes their
        // traffic to it.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        Socket connection = new Socket();
        // Each pass accepts one client, and the loop ends only when the running thread's interrupt
        // flag is seen.
        while (!Thread.interrupted()) {
            try {
                connection = getServerSocket().accept();
                // The 60000 ms read timeout applies to the client socket that the connection
                // factory reads from.
                connection.setSoTimeout(60000);
                proxyHandler.submitConnection(connection, applicationContext);
                // The accepted socket is handed over and not closed here
                continue;
            } catch (SocketTimeoutException e) {
                logger.debug("MITMv2-ProxyServer", "Handled common socket timeout exception: " + e.getMessage(), null);
            } catch (SocketException e) {
                logger.debug("MITMv2-ProxyServer", "Failed to set socket option - read timeout: ", e.getMessage());
            } catch (IOException e) {
                logger.info("MITMv2-ProxyServer", "Connection with: " + connection.getPort() + " dropped:  " + e.getMessage(), null);
            }
            // Reached only from one of the catch blocks, because a successful hand-over skips it
            // with continue.
            ProxyHelper.closeSocket(connection);
        }
        // We also need to close the connection after stopping!
        ProxyHelper.closeSocket(connection);
    }

    private void startServing(Context cxt) {
        logger.info("MITMv2-ProxyServer", "Proxy Server is now waiting for requests on: ", getServerSocket().getLocalSocketAddress() + ":" + getServerSocket().getLocalPort());
        /*
         * The accept loop runs on the executor until its thread is interrupted.
         */
        Runnable acceptLoop = () -> acceptLoop(cxt);

        TunnelExecutors.renewExecutor();
        TunnelExecutors.getExecutor().submit(acceptLoop);
    }

    public static String getSecureBrowsePrefix() {
        return secureBrowsePrefix;
    }

    private static void setSecureBrowsePrefix(String prefix) {
        secureBrowsePrefix = prefix;
    }

    /**
     * -1 means no server socket exists.
     */
    public static int getLocalPort2() {
        if (getServerSocket() != null) {
            return getServerSocket().getLocalPort();
        } else return -1;
    }

    private static ServerSocket getServerSocket() {
        return serverSocket;
    }

    public static boolean isClosed2() {
        if (getServerSocket() != null) {
            return getServerSocket().isClosed();
        } else return true;
    }

    private static void createServerSocket() throws IOException {
        // Configure the internal proxy server - use localhost as IP since we are a mitm - and an ephemeral port
        serverSocket = new ServerSocket(0, 1000, InetAddress.getByName("127.0.0.1"));
        // 80 * 1024 = 81920 bytes.
        serverSocket.setReceiveBufferSize(80 * 1024);
    }

    public static boolean stop() {
        ProxyHelper.closeServerSocket(serverSocket);
        serverSocket = null;
        TunnelExecutors.getExecutor().shutdown();
        // serverSocket is null at this point, so isClosed2 returns true.
        return isClosed2();
    }

    public void enableFips() {
        // -1 remains when the native query throws UnsatisfiedLinkError, which sends control to the
        // enable attempt below.
        int fipsMode = -1;
        String tag = "MITMv2-ProxyServer";
        try {
            fipsMode = CitrixSSLSocketFactory.getFIPSMode();
        } catch (UnsatisfiedLinkError error) {
            logger.debug(tag, "Failed to getFIPSMode: " + error.getMessage(), null);
        }

        // Per the log messages, 1 is the enabled state. Any other value leads to setFIPSMode(1)
        // and a fresh read, and that read has no UnsatisfiedLinkError handler.
        if (fipsMode != 1) {
            boolean result = CitrixSSLSocketFactory.setFIPSMode(1);
            logger.debug(tag, "Enabling FIPS result = " + result, null);
            fipsMode = CitrixSSLSocketFactory.getFIPSMode();
        } else {
            logger.debug(tag, "FIPS mode is already enabled.", null);
        }

        // A RuntimeException, so start propagates it unchecked and startServing is never reached.
        if (fipsMode != 1) {
            throw new RuntimeException("Failed to enable FIPS mode.");
        }
    }

    /**
     * The prefix and connection factory are replaced on every call, even when the server is
     * already open and the method returns early below.
     */
    public void start(Context cxt, TunnelConfiguration config, String prefix) throws TunnelException, IOException {
        String tag = "MITMv2-ProxyServer";
        setSecureBrowsePrefix(prefix);

        proxyHandler = new ProxyConnectionFactory(config, secureBrowsePrefix);

        if (!isClosed2()) {
            return;
        }

        logger.info(tag, "Starting Proxy Server...", null);

        createServerSocket();

        if (getServerSocket() != null) {

            if (config.isFipsMode()) {
                logger.debug(tag, "Using FIPS configuration.", null);

                loadSslLibrary();

                CitrixJSSEProvider citrixJSSEProvider = new CitrixJSSEProvider("v14.2.2.171") {
                };
                // Position 1 places the provider ahead of all installed JCA providers while FIPS
                // mode and the server TLS socket factory are set up.
                Security.insertProviderAt(citrixJSSEProvider, 1);

                enableFips();

                ServerTlsSocketFactory socketFactory = ServerTlsSocketFactory.getInstance(cxt);
                if (socketFactory != null) {
                    logger.debug(tag, "Initialize SSL socket factory for FIPS mode.", null);
                }
            } else {
                logger.debug(tag, "Using non-FIPS configuration.", null);
            }

            // The provider is removed again in both modes once setup is done
            Security.removeProvider("CitrixJSSE");

            startServing(cxt);
        }
    }

    public void loadSslLibrary() {
        if (!sslLoaded) {
            // Loads libcck.so from the app's native libraries, before the CCK trace setting and
            // setupSSLSDK calls that follow.
            System.loadLibrary("cck");

            logger.debug("MITMv2-ProxyServer", "Successfully loaded SSL library.", null);

            CCK.enableTraces(false);

            /* SSL and crypto SDK initialization */
            CitrixSSLSocketFactory.setupSSLSDK();

            sslLoaded = true;
        }
    }
}
