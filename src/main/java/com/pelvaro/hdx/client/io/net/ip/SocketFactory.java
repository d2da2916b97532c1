/*
 * Opens a client connection to a host and port by building a chain of proxies, connecting a raw
 * TCP or UDT base socket, then connecting the remaining proxies on top of it. createSocket picks
 * one of two paths. When parallel connect is allowed, it races a UDT and a TCP base socket on
 * background futures and keeps the first usable one. Otherwise it loops over connectBaseSocket,
 * letting a Fallback object choose UDT or TCP for each attempt. Both paths go through
 * createProxyChain and buildProxies, whose base proxy opens sockets via getSocket, and finish in
 * applyProxyChain, which records the connected socket in the shared static baseSocket. The
 * Fallback hears of outcomes through countdown: 1 after failed attempts, and -1 after a successful
 * sequential connect or a CgpProxy disconnect.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.client.io.net.ip.HostPort;
import app.analytics2.CasEventHandler;
import app.cgp.CgpSocket2;
import results.ParallelResult;
import app.proxy.CgpProxy;
import app.proxy.SslProxy;
import app.resources.ResourceIds;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.util.Utils;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.hdx.client.io.net.ip.proxy.RetryException;
import com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket;
import com.pelvaro.hdx.client.util.Marker;
import com.pelvaro.hdx.client.util.ObjectSupplier;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.udtlibrary.UDT_JNI;
import com.pelvaro.util.LogFacade;
import audio.FeatureFlags;
import delays.ConnectionDelays;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public abstract class SocketFactory {

    /**
     * Last socket that applyProxyChain finished connecting; shared by all callers and overwritten
     * by each successful chain.
     */
    protected static Socket baseSocket;
    /**
     * Set to true together with baseSocket each time a chain connects.
     */
    protected static boolean baseSocketReady = true;

    /**
     * Supplier passed to ProxyFinder.findProxy by the chains built here; its get always returns
     * null.
     */
    private static final ObjectSupplier proxySupplier = () -> {
        return null;
    };

    /**
     * Resolves the UDT choice. A non-null Fallback overrides the boolean, so proxies built with a
     * Fallback follow its state at each call rather than a value fixed at construction. Example:
     * useUdt(false, f) returns true whenever f.getAsBoolean() is true.
     */
    private static boolean useUdt(boolean original, Fallback fallback) {
        return fallback != null ? fallback.getAsBoolean() : original;
    }

    /**
     * Pause in milliseconds between repeated UDT attempts when
     * Utils.Companion.useLongUdtRetryDelay() is true; otherwise the CGP connect interval from the
     * settings is used.
     */
    private static long retryDelayMs = 30000;
    /**
     * Thrown by the terminal proxy of buildProxies; carries no cause, and createBaseSocket turns
     * it into a null socket rather than an error.
     */
    protected static class FinalBaseSocketException extends RetryException {
    }

    /**
     * Wraps the IOException from a failed base socket connect so it travels as a RetryException;
     * createBaseSocket unwraps it with getCause and rethrows the original.
     */
    protected static class BaseSocketException extends RetryException {
        private final IOException cause;

        public BaseSocketException(IOException cause) {
            this.cause = cause;
        }

        /**
         * Narrows the return type to IOException so createBaseSocket can throw the result directly
         * without a cast.
         */
        @Override
        public IOException getCause() {
            return cause;
        }
    }

    /**
     * Races a UDT and a TCP base socket and returns the first usable one in a ParallelResult. A
     * null hostPortForFallBackFuture makes isSR true, which switches both futures to the
     * ReconnectDelayUi values. When TCP wins, the result also carries a new UDT future that keeps
     * retrying in the background; when UDT wins, that future is null. Throws IOException when
     * neither future yields a socket.
     */
    public static ParallelResult awaitParallelSocket(ProxyChain tcpProxyChain, ProxyChain udtProxyChain, HostPort hostPort,
            ConnectionListener listener, boolean isEmbedded,
            HostPort hostPortForFallBackFuture, ProxySettings settings) throws IOException {
        boolean isSR = hostPortForFallBackFuture == null;

        // Index 0 holds UDT and index 1 TCP; the later UDT retry relies on futures[0] being the
        // first UDT attempt.
        CompletableFuture<Socket>[] futures = new CompletableFuture[2];
        CompletableFuture<Socket> udtSocketFuture = startUdtFuture(hostPort, udtProxyChain, listener, false, settings, isSR, null);
        futures[0] = udtSocketFuture;
        CompletableFuture<Socket> tcpSocketFuture = startTcpFuture(hostPort, tcpProxyChain, listener, settings, isSR, hostPortForFallBackFuture);
        futures[1] = tcpSocketFuture;
        // anyOf completes with whichever result arrives first, even a null, because both suppliers
        // return null on IOException or interruption; combineFutures then decides whether to wait
        // for the other one.
        CompletableFuture<Object> anyOf = CompletableFuture.anyOf(futures);
        CompletableFuture<Socket> finalOne = combineFutures(anyOf, futures[1], udtSocketFuture);

        LogFacade.logVerbose("Network", "SocketFactory baseSocket waiting for final result ");
        // Local variable shadowing the static baseSocket field; the field is written only by
        // applyProxyChain.
        Socket baseSocket;
        try {
            baseSocket = (Socket) finalOne.get();
            // Both attempts yielded null, so no transport connected.
            if (baseSocket == null) {
                throw new SocketException("Parallel thread could not create any UDT/TCP Socket");
            }
        } catch (ExecutionException e) {
            throw new IOException("Parallel thread could not create any UDT/TCP Socket");
        } catch (InterruptedException e) {
            throw new IOException("Parallel thread could not create any UDT/TCP Socket");
        }

        // Only a UDTSocket counts as a UDT win; any other Socket is taken as the TCP result.
        if (baseSocket instanceof UDTSocket) {
            LogFacade.logVerbose("Network", "SocketFactory baseSocket finally got UDT Socket ");
            // Cancelling marks the TCP future as done so its result is not used;
            // CompletableFuture.cancel does not interrupt a supplier already running, so that
            // attempt may still finish on its own thread.
            futures[1].cancel(true);
            return new ParallelResult(baseSocket, null);
        } else {
            LogFacade.logVerbose("Network", "SocketFactory baseSocket finally got TCP Socket ");
        	//start a new thread for udt retry
            CompletableFuture<Socket> udtSocketOldFuture = startUdtFuture(hostPort, udtProxyChain, listener, true, settings, isSR, futures[0]);
        	return new ParallelResult(baseSocket, udtSocketOldFuture);
        }

    }

    /**
     * Returns a future that completes with the chosen socket once anyOf settles; the waiting
     * happens inside the anyOf callback, not in the caller.
     */
    static CompletableFuture combineFutures(CompletableFuture anyOf, CompletableFuture tcpSocketFuture, CompletableFuture udtSocketFuture) {
        CompletableFuture finalOne = new CompletableFuture();
        LogFacade.logVerbose("Network", "SocketFactory baseSocket Now waiting for both tcp & udp socket to finish");
        anyOf.thenAccept(res -> completeParallel(tcpSocketFuture, finalOne, udtSocketFuture, res));
        return finalOne;
    }

    /**
     * Picks the final socket from the first result res. A non-null res is used as is. A null res
     * means the first finisher failed: if the TCP future is already done, the UDT outcome is
     * awaited, otherwise the TCP outcome is. Example: UDT returns null at once while TCP is still
     * in its delay, so this waits on TCP. Exceptions while waiting complete the result with null,
     * which awaitParallelSocket turns into an IOException.
     */
    private static void completeParallel(CompletableFuture tcpSocketFuture, CompletableFuture finalOne, CompletableFuture udtSocketFuture, Object res) {
        LogFacade.logVerbose("Network", "SocketFactory baseSocket combined future returned result:" + res);

        if (res == null) {
            try {
                if (tcpSocketFuture.isDone()) {
                    LogFacade.logVerbose("Network", "SocketFactory baseSocket tcp future is completed with exception ");
                    LogFacade.logVerbose("Network", "SocketFactory baseSocket now again waiting for udtFuture to rerun result ");
                    finalOne.complete(((Socket) udtSocketFuture.get()));
                } else {
                    LogFacade.logVerbose("Network", "SocketFactory baseSocket now again waiting for tcpFuture to rerun result ");
                    finalOne.complete(((Socket) tcpSocketFuture.get()));
                }
            } catch (InterruptedException ie) {
                LogFacade.logErrorFeature("SocketFactory", "Network",
                        "InterruptedException occurred while waiting for anyOf() to complete. "
                                + "This might indicate a failure in parallel socket creation. Exception: "
                                + LogFacade.describeThrowable(ie));
                finalOne.complete(null);
            } catch (ExecutionException ie) {
                LogFacade.logErrorFeature("SocketFactory", "Network", "ExecutionException occurred while waiting for anyOf() to complete. "
                        + "This might indicate a failure in parallel socket creation. Exception: "
                        + LogFacade.describeThrowable(ie));
                finalOne.complete(null);
            }
        } else {
            finalOne.complete((Socket) res);
        }
    }

    /**
     * Returns a fully connected socket for hst:prt. useUDT must not be null, because it is read
     * before either path is chosen. udtLibrary is asked for the native library only when a UDT
     * socket is actually opened. tryFallback controls whether a failed sequential attempt is
     * retried.
     */
    public static Socket createSocket(String hst, int prt, ProxySettings proxySettings, ConnectionListener listener,
            Fallback useUDT, ThrowingSupplier<UDT_JNI> udtLibrary, boolean tryFallback) throws IOException {

        HostPort hostPort = new HostPort(hst, prt, false);
        
        String cgpAddress = proxySettings.getCgpAddress().host;
        // CGP counts as enabled only if it is permitted and either a security ticket is used or a
        // CGP address host is set. resolveHost later calls equals on cgpAddress, so a CGP-enabled
        // setup needs a non-null address host.
        boolean cgpEnabled = proxySettings.isCgpPermitted() && (proxySettings.isCgpSecurityTicket() || !ClientUtil.isNullOrEmpty(cgpAddress));
        boolean useSSL = proxySettings.getCgpRoute().isSslEnabled();

        boolean isParallelConnectAllowed = isParallelConnect(proxySettings, cgpEnabled, useUDT);

        SessionInfo2.getInstance().setCgpEnabled(cgpEnabled);
        LogFacade.logVerbose("Network", "isParallelConnectAllowed:" + isParallelConnectAllowed);

        // Built only when CGP is enabled, else null. Both paths share it, and each call of its get
        // creates a new CgpProxy.
        ObjectSupplier nullProxySupplier = createProxySupplier(hst, prt,
                listener, useSSL, cgpEnabled, proxySettings, udtLibrary, useUDT,
                cgpAddress, isParallelConnectAllowed);

        if (isParallelConnectAllowed) {
            // The TCP chain gets no Fallback, so useUdt stays false and the chain goes through
            // ProxyFinder. The UDP chain below passes true and takes the short CGP branch of
            // createProxyChain when a supplier exists.
            ProxyChain tcpProxyChain = createProxyChain(hst, prt, listener, false, useSSL, cgpEnabled, proxySettings,
                    udtLibrary, null, nullProxySupplier, true);
            ProxyChain udpProxyChain = createProxyChain(hst, prt, listener, true, useSSL, cgpEnabled, proxySettings,
                    udtLibrary, null, nullProxySupplier, false);

            // Start parallel connection
            String hostNameForFallBackFuture = resolveHost(useSSL, cgpAddress, proxySettings, hst);
            // Always non-null here, so awaitParallelSocket sets isSR to false and uses the
            // non-reconnect delays.
            HostPort hostPortForFallBackFuture = new HostPort(hostNameForFallBackFuture,
                    proxySettings.getCgpAddress().port);

            ParallelResult parRes = awaitParallelSocket(tcpProxyChain, udpProxyChain, hostPort, listener, true,
                    hostPortForFallBackFuture, proxySettings);

            Socket baseSocket = (Socket)parRes.socket;
            // The remaining layers must come from the chain whose base proxy produced the socket,
            // so the chain is chosen by socket type.
            ProxyChain finalProxyChain = baseSocket instanceof UDTSocket ? udpProxyChain : tcpProxyChain;
            LogFacade.logVerbose("Network", "is UDP socket:" + (baseSocket instanceof UDTSocket));
            LogFacade.logVerbose("Network", "SocketFactory baseSocket tcp/udp socket is ready. Connecting CGP now");
            // applyProxyChain skips the base proxy, which already ran inside the winning future,
            // and connects only the proxies after it.
            Socket connectedSocket = applyProxyChain(baseSocket, hostPort, finalProxyChain, listener);
            LogFacade.logVerbose("Network", "SocketFactory baseSocket  final result: " + baseSocket);
            // The background UDT retry future is handed on only when TCP won and the top socket is
            // a CgpSocket2.
            if (connectedSocket instanceof CgpSocket2 && parRes.future != null) {
                LogFacade.logVerbose("Network", "SocketFactory baseSocket  UDTSocket future is set bcz tcpSocket is returned");
                ((CgpSocket2) connectedSocket).setUdpFuture((CompletableFuture) parRes.future);
            }
            return connectedSocket;

        } else {
            LogFacade.logVerbose("Network", "Fallback approach:");

            // Each pass rebuilds the chain so that it follows the Fallback's current UDT or TCP
            // choice. After a failure, the loop continues only if tryFallback was true, and
            // tryFallback is then refreshed from useUDT.getAsBoolean(). Example: with tryFallback
            // true, the first failure triggers a second attempt; if getAsBoolean() returned false
            // at that point, a failure of the second attempt is rethrown.
            while (true) {
                try {
                    ProxyChain proxyChain = createProxyChain(hst, prt, listener, false, useSSL,
                            cgpEnabled, proxySettings, udtLibrary, useUDT, nullProxySupplier, false);
                    Socket socket = connectBaseSocket(hostPort, proxyChain, listener);
                    // Reports the successful connect to the Fallback with -1.
                    useUDT.countdown(-1L);
                    return socket;
                } catch (IOException lastConnectException) {
                	LogFacade.logErrorFeature("SocketFactory", "Network", "IOException occurred during socket creation: " 
                	        + LogFacade.describeThrowable(lastConnectException));
                    if (!tryFallback) {
                        throw lastConnectException;
                    }
                    tryFallback = useUDT.getAsBoolean();
                }
            }
        }
    }

    /**
     * Parallel connect needs all four: the setting from ConnectionDelays, a UDP preference in the
     * proxy settings, CGP enabled, and the Fallback currently choosing UDT.
     */
    private static boolean isParallelConnect(ProxySettings proxySettings, boolean cgpEnabled, Fallback useUDT) {
        LogFacade.logVerbose("Network", "isParallelConnectEnabled from setting: " + ConnectionDelays.isParallelConnectEnabled() + "useUDT.getAsBoolean()=" + useUDT.getAsBoolean());
        return ConnectionDelays.isParallelConnectEnabled()
                && proxySettings.isUdpPreferred()
                && cgpEnabled
                && useUDT.getAsBoolean();
    }

    // "*" as host means the session host is used instead
    private static String resolveHost(boolean useSSL, String hst, ProxySettings proxySettings, String sessionHst) {
        // In SSL mode, "*" and any security-ticket setup both resolve to the CGP route host, and
        // any other hst is kept; without SSL, only "*" is replaced. hst must be non-null. Example:
        // useSSL false, hst "*" and sessionHst "h1" give "h1".
        if (useSSL) {
            LogFacade.logVerbose("Network", "SocketFactory SSL Enabled");
            hst = hst.equals("*") ? proxySettings.getCgpRoute().getHost() : (proxySettings.isCgpSecurityTicket() ? proxySettings.getCgpRoute().getHost() : hst);
            LogFacade.logVerbose("Network", "SocketFactory SSL Enabled hst:" + hst);
        } else {
            hst = hst.equals("*") ? sessionHst : hst;
            LogFacade.logVerbose("Network", "SocketFactory SSL Not enabled hst:" + hst);
        }
        return hst;
    }

    /**
     * Returns null when CGP is disabled, so the chains then get no CGP proxy. Otherwise it returns
     * a supplier whose get builds a new CgpProxy each time, aimed at the resolved CGP host and the
     * CGP port, and handed three suppliers of further chains.
     */
    private static ObjectSupplier createProxySupplier(String hst, int prt, ConnectionListener listener,
            boolean useSSL, boolean cgpEnabled, ProxySettings proxySettings, ThrowingSupplier<UDT_JNI> udtLibrary, Fallback useUDT, String cgpAddress,
            boolean isParallelConnectAllowed) {
        ObjectSupplier nullProxySupplier;
        if (cgpEnabled) {
            nullProxySupplier = new ObjectSupplier() {

                // Reads the Fallback when called: a UDT choice yields the bare base proxy pair,
                // while a TCP choice is further wrapped by ProxyFinder.
                private static ProxyChain buildFallbackChain(Fallback useUDT, boolean useSSL, boolean cgpEnabled,
                        ProxySettings proxySettings, ThrowingSupplier<UDT_JNI> udtLibrary, String hst, int prt, ConnectionListener listener) {
                    ProxyChain nullProxyChain = new ProxyChain().withProxies(
                            getProxies(useUDT.getAsBoolean(), useSSL, cgpEnabled, proxySettings, udtLibrary, useUDT));
                    nullProxyChain = useUDT.getAsBoolean() ? nullProxyChain
                            : ProxyFinder.findProxy(proxySettings, hst, prt, listener, nullProxyChain, getProxySupplier());
                    return nullProxyChain;
                }

                // TCP-only chain through ProxyFinder, built with no Fallback.
                private static ProxyChain buildDirectChain(boolean useSSL, boolean cgpEnabled,
                        ProxySettings proxySettings, ThrowingSupplier<UDT_JNI> udtLibrary, String hst, int prt, ConnectionListener listener) {
                    return ProxyFinder.findProxy(proxySettings, hst, prt, listener,
                            new ProxyChain().withProxies(getProxies(false, useSSL, cgpEnabled, proxySettings, udtLibrary, null)), getProxySupplier());
                }

                // UDT-only chain built without ProxyFinder or Fallback.
                private static ProxyChain buildCgpOnlyChain(boolean useSSL, boolean cgpEnabled,
                        ProxySettings proxySettings, ThrowingSupplier<UDT_JNI> udtLibrary) {
                    return new ProxyChain().withProxies(getProxies(true, useSSL, cgpEnabled, proxySettings, udtLibrary, null));
                }

                @Override
                public AbstractProxy get() {
                    // Each supplier is a lambda, so its chain is built only if and when its get is
                    // called, reading the settings and the Fallback at that time.
                    ObjectSupplier fallbackNullProxySupplier = () -> buildFallbackChain(useUDT, useSSL, cgpEnabled, proxySettings, udtLibrary, hst, prt, listener);
                    ObjectSupplier directNullProxySupplier;
                    ObjectSupplier cgpOnlyNullProxySupplier;
                    // The direct and CGP-only suppliers exist only in parallel mode; the
                    // sequential path passes null for both.
                    if (isParallelConnectAllowed) {
                        directNullProxySupplier = () -> buildDirectChain(useSSL, cgpEnabled, proxySettings, udtLibrary, hst, prt, listener);
                        cgpOnlyNullProxySupplier = () -> buildCgpOnlyChain(useSSL, cgpEnabled, proxySettings, udtLibrary);
                    } else {
                        directNullProxySupplier = null;
                        cgpOnlyNullProxySupplier = null;
                    }
                    // cgpAddress is the host being resolved and hst the session host, matching
                    // resolveHost's (hst, sessionHst) order.
                    String nextHst = resolveHost(useSSL, cgpAddress, proxySettings, hst);
                    LogFacade.logInfoFeature("SocketFactory", "Network", "Creating CGPProxy (nextHst = " + nextHst + ":" + proxySettings.getCgpAddress().port + ")");
                    return createCgpProxy(nextHst, proxySettings, fallbackNullProxySupplier, listener, hst, useUDT, directNullProxySupplier, cgpOnlyNullProxySupplier);
                }
            };
        } else {
            nullProxySupplier = null;
        }
        return nullProxySupplier;
    }

    static ObjectSupplier getProxySupplier() {
        return proxySupplier;
    }

    /**
     * Package-level entry to buildProxies; the suppliers above use it to build fresh proxy pairs.
     */
    static AbstractProxy[] getProxies(boolean useUDT, boolean useSSL, boolean cgpEnabled, ProxySettings proxySettings,
            ThrowingSupplier<UDT_JNI> udtLibrary, Fallback fallbackObject) {
        return buildProxies(useUDT, useSSL, cgpEnabled, proxySettings, udtLibrary, fallbackObject);
    }

    /**
     * Starts from the base proxy pair of buildProxies. For a UDT choice, resolved by useUdt with
     * useUDTObject taking priority, the CGP proxy from nullProxySupplier and a null entry are
     * passed to withProxies and ProxyFinder is not used; with no supplier, the pair stays as is.
     * For TCP, ProxyFinder.findProxy builds the full chain from the settings and the target.
     */
    protected static ProxyChain createProxyChain(String hst, int prt, ConnectionListener listener, boolean useUDT, boolean useSSL, boolean cgpEnabled,
            ProxySettings proxySettings,
                                               ThrowingSupplier<UDT_JNI> udtLibrary,
                                               Fallback useUDTObject,
                                               ObjectSupplier nullProxySupplier, boolean isParallelConnectAllowed) {

        ProxyChain proxyChain = new ProxyChain().withProxies(buildProxies(useUDT, useSSL, cgpEnabled, proxySettings, udtLibrary, useUDTObject));

        if (useUdt(useUDT, useUDTObject)) {
            LogFacade.logInfoFeature("SocketFactory", "Network", "Creating a short ProxyChain for UDT connection initialization");
            // Add first proxy in list CgpProxy to base socket chain to connect to CGP server.
            // Keep null proxy as the last proxy which connects to server.
            // Last item in list is kept null.
            if(nullProxySupplier!=null) {
                proxyChain.withProxies(new AbstractProxy[] { (AbstractProxy) nullProxySupplier.get(), null });
            }
        } else {
            LogFacade.logInfoFeature("SocketFactory", "Network", "Initializing full ProxyChain for TCP: Starting with a baseSocketProxy and adding all configured proxy layers for the connection...");
            proxyChain = ProxyFinder.findProxy(proxySettings, hst, prt, listener, proxyChain, nullProxySupplier);
        }
        return proxyChain;
    }

    /**
     * Connects each proxy after the base one in turn, each wrapping the socket returned by the one
     * before. A proxy connects to the target of the next non-null proxy, or to hostPort when none
     * follows; a next proxy with a null target leaves the current proxy's own target. Example: for
     * [base, P, null], base is skipped, P sits at index 1 and nothing non-null follows, so P
     * connects to hostPort. A RetryException restarts the pass, a Marker IOException is rethrown,
     * and other IOExceptions are kept while the loop goes on.
     */
    public static Socket applyProxyChain(Socket socket, HostPort hostPort, ProxyChain proxyChain, ConnectionListener listener) throws IOException {
        IOException lastConnectException = null;
		Socket connectedSocket;
        LogFacade.logVerbose("Network", "SocketFactory.newMakeSocket() called with proxychain len:" + proxyChain.getProxies().length);

        while (true) {
            AbstractProxy proxies[] = proxyChain.getProxies();
            // A null proxy array ends the loop; the last kept IOException, or a generic one, is
            // thrown below.
            if (proxies == null) {
                break;
            }
            if (listener != null) {
                // Clears the listener's reliability value with null before each pass.
                listener.reliabilitySet(null);
            }

            int proxyNo;
            // Finds the base proxy: the first non-null entry.
            for (proxyNo = 0; proxyNo < proxies.length && proxies[proxyNo] == null; proxyNo++);

            try {
                // The base socket proxy is already connected, so start with the proxy after it.
                do {
                    proxyNo++;
                } while (proxyNo < proxies.length && proxies[proxyNo] == null);

                LogFacade.logVerbose("Network", "currentProxyNo:" + proxyNo);

                // innerProxyNo walks the chain, while proxyNo stays at the first proxy after the
                // base.
                int innerProxyNo = proxyNo;
                while (innerProxyNo < proxies.length) {
                    AbstractProxy currentProxy = proxies[innerProxyNo];

                    LogFacade.logVerbose("Network", "is currentProxy CGP:" +(currentProxy instanceof CgpProxy));
                    LogFacade.logVerbose("Network", "is currentProxy SSL:" +(currentProxy instanceof SslProxy));
                    HostPort hstPrt = currentProxy.target;
                    while (++innerProxyNo < proxies.length && proxies[innerProxyNo] == null);
                    LogFacade.logVerbose("Network", "checking next proxy availablity");
                    if (innerProxyNo < proxies.length) {
                        LogFacade.logVerbose("Network", "next proxy is available");
                        AbstractProxy nextProxy = proxies[innerProxyNo];
                        if (nextProxy.target != null) {
                            LogFacade.logVerbose("Network", "updating hst prt");
                            hstPrt = nextProxy.target;
                        }
                    } else {
                        LogFacade.logVerbose("Network", "next proxy is not available");
                        hstPrt = hostPort;
                    }
                    LogFacade.logVerbose("SocketFactory", "Connecting proxy " + currentProxy.toString() + " to " + hstPrt);
                    try {
                        LogFacade.logVerbose("Network", "Calling currentProxy.connect(), currentProxy = " + currentProxy);
                        socket = currentProxy.connect(socket, hstPrt, listener);
                    } catch (ProxyException baseSocketProxyException) {
                        LogFacade.logErrorFeature("SocketFactory", "Network", "Proxy connection failed at proxy: " + currentProxy 
                                + " with exception: " + LogFacade.describeThrowable(baseSocketProxyException));
                        // The stored index is proxyNo + 1, counted from the first proxy after the
                        // base rather than from innerProxyNo.
                        proxyChain.setCurrentIndex(++proxyNo);
                        throw baseSocketProxyException;
                    }
                }

                if (listener != null) {
                    listener.connectSuccess();
                }

                connectedSocket = socket;
                if (connectedSocket != null) {
                    // Publishes the connected socket in the static fields; a null socket leaves
                    // them unchanged.
                    baseSocket = connectedSocket;
                    baseSocketReady = true;
                }
                LogFacade.logVerbose("Network", "All proxies connected");
                return connectedSocket;
            } catch (RetryException baseSocketOtherException) {
            } catch (IOException otherExc) {
                // RetryException is caught first, so a retry signal loops without notifying the
                // listener; any other IOException reports connectFailed.
                LogFacade.logErrorFeature("SocketFactory", "Network", "An IOException occurred in the parent catch block: " 
                        + LogFacade.describeThrowable(otherExc));
                if (listener != null) {
                    listener.connectFailed();
                }

                LogFacade.logVerbose("Network", "Closing base socket");

                // Marker exceptions end the attempt at once instead of being kept for a later
                // pass.
                if (otherExc instanceof Marker) {
                    throw otherExc;
                } else {
                    lastConnectException = otherExc;
                }
            }
        }
        LogFacade.logVerbose("Network", "lastIOException = " + lastConnectException);
        // lastConnectException stays null when every pass ended in a RetryException, hence the
        // generic message.
        throw lastConnectException == null
                ? new IOException("Proxy chain creation failed to generate a base socket")
                : lastConnectException;
    }

    /**
     * Connects only the base proxy, the first non-null entry, with no input socket, aimed at the
     * next non-null proxy's target or at hostPort when none follows. Returns null when the proxy
     * array is null, when the proxy throws FinalBaseSocketException, or on another RetryException.
     * A BaseSocketException moves the chain's current index to the next proxy and rethrows the
     * wrapped IOException.
     */
    protected static Socket createBaseSocket(HostPort hostPort, ProxyChain proxyChain, ConnectionListener listener) throws IOException {

        Socket socket = null;
        
        LogFacade.logVerbose("Network", "SocketFactory.createBaseSocket() called with proxychain len:" + proxyChain.getProxies().length);
		AbstractProxy proxies[] = proxyChain.getProxies();
		if(proxies != null) {   
        	if (listener != null) {
        		listener.reliabilitySet(null);
        	}
        	
        	int proxyNo;
        	for (proxyNo = 0; proxyNo < proxies.length && proxies[proxyNo] == null; proxyNo++);

        	try {
        		AbstractProxy baseSocketProxy = proxies[proxyNo];
        		HostPort baseHstPrt;

        		int copyProxyNo = proxyNo + 1;
        		while (copyProxyNo < proxies.length && proxies[copyProxyNo] == null) copyProxyNo++;
        		LogFacade.logVerbose("Network", " proxyNo < proxies.length:" + copyProxyNo + "<" + proxies.length + " so using:" + (copyProxyNo < proxies.length) );
        		// Example: for [base, null, C], copyProxyNo skips index 1 and lands on 2, so the
        		// base socket is opened towards C's target; for [base] alone it is opened towards
        		// hostPort.
        		baseHstPrt = copyProxyNo < proxies.length ? proxies[copyProxyNo].target : hostPort;
        		LogFacade.logVerbose("Network", " now baseHstPrt:" + baseHstPrt + " whereas targetHstPrt:" + hostPort);

        		try {
        			LogFacade.logVerbose("Network", "Calling baseSocketProxy.connect()");
        			// The input socket is null, since the base proxy opens a new socket itself.
        			socket = baseSocketProxy.connect(null, baseHstPrt, listener);
        			if(socket instanceof UDTSocket) {
        				LogFacade.logVerbose("Network", "baseSocketProxy.connect() returned UDTSocket");
        			} else {
        				LogFacade.logVerbose("Network", "baseSocketProxy.connect() returned TCPSocket");
        			}
        		} catch (FinalBaseSocketException baseSocketFinalException) {
        			LogFacade.logErrorFeature("SocketFactory", "Network", "FinalBaseSocketException encountered: " 
        					+ "All connection attempts failed. Exception: " + LogFacade.describeThrowable(baseSocketFinalException));
        		} catch (BaseSocketException baseSocketProxyException) {
        			LogFacade.logErrorFeature("SocketFactory", "Network", 
        					"BaseSocketException occurred while attempting to establish a base socket connection. Exception: " 
        					+ LogFacade.describeThrowable(baseSocketProxyException));
        			// Moves the chain past the failed base proxy before rethrowing the original
        			// IOException.
        			proxyChain.setCurrentIndex(copyProxyNo);
        			throw baseSocketProxyException.getCause();
        		}
        	} catch (RetryException baseSocketOtherException) {
        	}
        }
        return socket;
    }

    /**
     * Opens the base socket, then connects the rest of the chain on it; a null base socket from
     * createBaseSocket is passed to applyProxyChain as is.
     */
    public static Socket connectBaseSocket(HostPort hostPort, ProxyChain proxyChain, ConnectionListener listener) throws IOException {

        Socket socket = createBaseSocket(hostPort, proxyChain, listener);
        return applyProxyChain(socket, hostPort, proxyChain, listener);
    }

    /**
     * Returns two proxies, both built with a null target. The first opens the base socket through
     * getSocket, reading the UDT choice through useUdt at connect time. The second throws
     * FinalBaseSocketException. Each calls countdown(1) on a non-null fallbackObject when it
     * fails.
     */
    private static AbstractProxy[] buildProxies(boolean useUDT, boolean useSSL, boolean cgpEnabled,
                                                ProxySettings proxySettings,
                                                ThrowingSupplier<UDT_JNI> udtLibrary, Fallback fallbackObject) {

        // the base socket proxy followed by the null proxy that ends the attempts
        return new AbstractProxy[]{
                new AbstractProxy(null) {
                    @Override
                    public Socket connect(Socket socket, HostPort hostPort, ConnectionListener listener) throws IOException {
                        Socket newSocket;
                        try {
                            LogFacade.logVerbose("Network", "SocketFactory baseSocket code is called");
                            // With SSL over UDT, the socket goes to the CGP route host and port
                            // instead of the requested hostPort.
                            newSocket = SocketFactory.getSocket(
                                    useSSL && useUdt(useUDT, fallbackObject) ?
                                            new HostPort(proxySettings.getCgpRoute().getHost(),
                                                    proxySettings.getCgpRoute().getPort(), false) : hostPort,
                                    listener, cgpEnabled, useSSL, useUdt(useUDT, fallbackObject), udtLibrary);
                        } catch (IOException e) {
                            LogFacade.logErrorFeature("SocketFactory", "Network", "Socket connection attempt to " + hostPort + " failed due to: " 
                                    + LogFacade.describeThrowable(e));
                            if (fallbackObject != null) {
                                fallbackObject.countdown(1L);
                            }
                            // Wrapping as BaseSocketException lets createBaseSocket tell a base
                            // connect failure apart from other retry signals.
                            throw new BaseSocketException(e);
                        }
                        return newSocket;
                    }
                },
                new AbstractProxy(null) {
                    @Override
                    public Socket connect(Socket socket, HostPort hostPort, ConnectionListener listener) throws IOException {
                        LogFacade.logVerbose("Network", "SocketFactory baseSocket null proxy called");
                        // The logged direction is derived from the current UDT choice, and the
                        // Fallback hears of the failure before the throw.
                        LogFacade.logInfoFeature("SocketFactory", "Network", "All connection attempts have failed. Switching to "
                                + (useUdt(useUDT, fallbackObject) ? "TCP after UDT retries" : "UDT after TCP retries"));
                        if (fallbackObject != null) {
                            fallbackObject.countdown(1L);
                        }
                        throw new FinalBaseSocketException();
                    }
                }};
    }



    /**
     * Builds a CgpProxy for the CGP server at the configured CGP port. The session host is passed
     * only with a security ticket, otherwise null. fallback must be non-null, since disconnect
     * reads it.
     */
    protected static CgpProxy createCgpProxy(String cgpServerAddress, ProxySettings proxySettings,
            ObjectSupplier nullProxySupplier, ConnectionListener listener, String sessionHst,
            Fallback fallback, ObjectSupplier directNullProxySupplier, ObjectSupplier cgpOnlyNullProxySupplier) {
        return new CgpProxy(cgpServerAddress, proxySettings.getCgpAddress().port,
                nullProxySupplier, listener, proxySettings.isCgpSecurityTicket() ? sessionHst : null, fallback,
                directNullProxySupplier, cgpOnlyNullProxySupplier, proxySettings) {
                    // Logs the protocol from the Fallback's current choice, reports -1 to it, then
                    // runs the normal CgpProxy disconnect.
                    @Override
                    public void disconnect() {
                        LogFacade.logInfoFeature("SocketFactory", "Network", 
                                "Connection successfully established using " + (fallback.getAsBoolean() ? "UDT protocol" : "TCP protocol"));
                        fallback.countdown(-1L);
                        super.disconnect();
                    }

                };
    }

    /**
     * The java.net.Socket constructor connects at once, and no connect timeout is set here. The
     * UDT branch asks udtLibrary for the native library only in that case.
     */
    protected static Socket newSocket(HostPort hostPort,
                                      ConnectionListener listener,
                                      boolean cgpEnabled,
                                      boolean useSSL,
                                      boolean useUDT,
                                      ThrowingSupplier<UDT_JNI> udtLibrary,
                                      InetAddress address) throws IOException {
        return useUDT ?
                new UDTSocket(udtLibrary.getOrThrow(), address, hostPort.port, useSSL) :
                new Socket(address, hostPort.port);
    }

    /**
     * Resolves every address of the host and tries them in order, returning the first socket that
     * connects. listener.connectAttempt runs once per call, not per address. Each failed address
     * sends a transport error event and the loop moves on; after the last one, the most recent
     * IOException is thrown. An unknown host makes getAllByName throw UnknownHostException before
     * any attempt.
     */
    protected static Socket getSocket(
            HostPort hostPort,
            ConnectionListener listener,
            boolean cgpEnabled,
            boolean useSSL,
            boolean useUDT,
            ThrowingSupplier<UDT_JNI> udtLibrary) throws IOException {

        Socket socket = null;
        LogFacade.logVerbose("Network", "TCPSocket Factory getSocket called with useUDT:" + useUDT + " CGP:" + cgpEnabled + " hstprt:" + hostPort.toString());
        if (listener != null) {
            listener.connectAttempt(hostPort.host);
        }

        IOException lastConnectException = null;

        InetAddress[] addresses = InetAddress.getAllByName(hostPort.host);
        for (InetAddress address: addresses) {
            try {
                socket = newSocket(hostPort,
                        listener,
                        cgpEnabled,
                        useSSL,
                        useUDT,
                        udtLibrary,
                        address);

                try {
                    // A TCP_NODELAY failure is logged and the socket is still used.
                    socket.setTcpNoDelay(true);
                } catch (SocketException e) {
                    LogFacade.logErrorFeature("SocketFactory", "Network", 
                            "Failed to set TCP_NODELAY on the socket. Exception: " + LogFacade.describeThrowable(e));
                }
                try {
                	// When this flag is enabled no socket timeout is set.
					boolean sessionNumberCheck = FeatureFlags.getInstance().getBoolean(
							SessionManager.getInstance().getContext().getString(ResourceIds.skipSocketTimeoutKey), Boolean.TRUE);
					// The flag lookup passes true as its default, so without the flag no read
					// timeout is set. Only when the flag is false does a CGP socket get its
					// timeout and a non-CGP connect send its success event.
					if (!sessionNumberCheck) {
						if (cgpEnabled) {
							LogHelper.debug(64L, "The socket timeout has been set");
							// setSoTimeout makes a blocking read fail with SocketTimeoutException
							// after 25000 ms without data.
							socket.setSoTimeout(25000);
						} else {
							CasEventHandler.getInstance().sendTransportConnect("End", "Transport.Connect.NoCGP_Success", "Successfully connected (CGP disabled).");
							LogFacade.logInfoFeature("SocketFactory", "Transport.Connect.NoCGP_Success", "Successfully connected (CGP disabled).");
						}
					} else {
						LogFacade.logVerbose("SocketFactory", "The socket timeout has NOT been set for CVAD 25024");
					}
                } catch (SocketException e) {
                    LogFacade.logErrorFeature("SocketFactory", "Network", 
                            "SocketException occurred while setting TCP_NODELAY: " + LogFacade.describeThrowable(e));
                }

                LogFacade.logVerbose("Network", "returning socket....");
                if (cgpEnabled) { // CGP is using
                    // Under CGP, only port 1494 sends a success event here; other ports send none.
                    if(1494 == hostPort.port) {
                        CasEventHandler.getInstance().sendTransportConnect("End", "Transport.Connect.FallbackSuccess", "Connected via ICA fallback successfully.");
                        LogFacade.logInfoFeature("SocketFactory", "Transport.Connect.FallbackSuccess", "Connected via ICA fallback successfully.");
                    }
                }
                return socket;
            } catch (IOException e) {
                // Keeps only the latest failure; exceptions from earlier addresses are dropped.
                lastConnectException = e;

                if (cgpEnabled) { // CGP is using
                    if(1494 == hostPort.port) {
                        CasEventHandler.getInstance().sendTransportConnect("Error", "Transport.Connect.FallbackFail", "Failed to connect, tried ICA fallback.");
                        LogFacade.logErrorFeature("SocketFactory", "Transport.Connect.FallbackFail", "Failed to connect, tried ICA fallback.");
                    }
                } else { // CGP is not using
                    CasEventHandler.getInstance().sendTransportConnect("Error", "Transport.Connect.NoCGP_Fail", "Failed to connect (CGP disabled).");
                    LogFacade.logErrorFeature("SocketFactory", "Transport.Connect.NoCGP_Fail", "Failed to connect (CGP disabled).");
                }
            }
        }

        // Reached with no recorded exception only if the address array was empty.
        if (lastConnectException == null) {
            lastConnectException = new IOException("No address found for " + hostPort.toString());
        }

        throw lastConnectException;

    }

    /**
     * supplyAsync without an executor runs createTcpSocket on ForkJoinPool.commonPool(); the
     * future completes with the base socket or with null.
     */
    protected static CompletableFuture<Socket> startTcpFuture(HostPort hostPort, ProxyChain proxyChain, ConnectionListener listener, ProxySettings settings, boolean isSR, HostPort hostPortForSRFallBack) {

        CompletableFuture<Socket> tcpSocketFuture = CompletableFuture.supplyAsync(() ->
                createTcpSocket(settings, isSR, hostPort, proxyChain, listener));
        return tcpSocketFuture;
    }

    /**
     * A positive UI delay wins; zero or a negative value falls back to the CGP parallel connect
     * delay. Example: isSR with a reconnect UI delay of 0 and a settings delay of 500 gives 500;
     * non-isSR with a UI delay of 200 gives 200.
     */
    static long getTcpDelay(ProxySettings proxySettings, boolean isSR) {
        long tcpDelay;
        if (isSR) {
            tcpDelay = ConnectionDelays.getTcpReconnectDelayUi() <= 0 ?
                    proxySettings.getCgpParallelConnectDelay() : ConnectionDelays.getTcpReconnectDelayUi();
        } else {
            tcpDelay = ConnectionDelays.getTcpDelayUi() <= 0 ?
                    proxySettings.getCgpParallelConnectDelay() : ConnectionDelays.getTcpDelayUi();
        }

        LogFacade.logVerbose("Network", "TCP delay from UI:" + ConnectionDelays.getTcpDelayUi() + " TCP reconnect delay from UI:" + ConnectionDelays.getTcpReconnectDelayUi());
        LogFacade.logVerbose("Network", "tcp delay:" + tcpDelay +" for SR:"+isSR);
        return tcpDelay;
    }

    /**
     * There is no fallback value here, so a zero or negative UI delay lets UDT start at once.
     */
    static long getUdpDelay(boolean isSR) {

        LogFacade.logVerbose("Network", "UDP Connect delay from UI:" + ConnectionDelays.getUdpDelayUi() + " Reconnect delay from UI:" + ConnectionDelays.getUdpReconnectDelayUi());
        long udpDelay = isSR ? ConnectionDelays.getUdpReconnectDelayUi() : ConnectionDelays.getUdpDelayUi();
        return udpDelay;
    }

    /**
     * isMultipleAttempt true makes the supplier retry until it gets a socket or is interrupted; a
     * given udtSocketOldFuture is awaited first and its socket reused.
     */
    protected static CompletableFuture<Socket> startUdtFuture(HostPort hostPort, ProxyChain proxyChain, ConnectionListener listener, boolean isMultipleAttempt, ProxySettings settings, boolean isSR, CompletableFuture<Socket> udtSocketOldFuture) {

        CompletableFuture<Socket> udtSocketFuture = CompletableFuture.supplyAsync(() ->
                createUdtSocket(udtSocketOldFuture, settings, isMultipleAttempt, isSR, hostPort, proxyChain, listener));
        return udtSocketFuture;
    }

    /**
     * A socket from the old future is returned without a new attempt; null or failure falls
     * through. Each pass sleeps the UI UDP delay if positive, then opens a base socket. A single
     * attempt returns its result, or null after an IOException. Multiple attempts reset the chain
     * after a null result, sleep for delay and repeat. Interruption returns null.
     */
    private static Socket createUdtSocket(CompletableFuture<Socket> udtSocketOldFuture, ProxySettings settings, boolean isMultipleAttempt, boolean isSR, HostPort hostPort, ProxyChain proxyChain, ConnectionListener listener) {
        long delay;
        if (udtSocketOldFuture != null) {
            try {
                LogFacade.logVerbose("Network", "SocketFactory getUDTSocketFuture() trying oldThreadSock with udtSocketOldFuture");
                Socket oldThreadSock = (Socket) udtSocketOldFuture.get();
                if (oldThreadSock != null) {
                    LogFacade.logVerbose("Network", "SocketFactory getUDTSocketFuture() returns oldThreadSock");
                    return oldThreadSock;
                }
            } catch (ExecutionException | InterruptedException ee) {
            }
        }
        do {
            // delay is re-read on each pass, so a change in the settings or the flag applies to
            // the next retry.
            delay = settings.getCgpConnectInterval();
            try {
                LogFacade.logVerbose("Network", "SocketFactory udtSocketFuture is called with isMultipleAttempt:" + isMultipleAttempt);
                if (Utils.Companion.useLongUdtRetryDelay()) {
                    delay = retryDelayMs;
                }
                long udpDelay = getUdpDelay(isSR);
                LogFacade.logVerbose("Network", "UDP connect delay:" + udpDelay + " with SR:" + isSR);

                if (udpDelay > 0)
                {
                    LogFacade.logVerbose("Network", "SocketFactory udtSocketFuture thread is sleeping only for debug build");
                    Thread.sleep(udpDelay);
                    LogFacade.logVerbose("Network", "SocketFactory udtSocketFuture sleep over");
                }

                Socket sock = createBaseSocket(hostPort, proxyChain, listener);
                if (sock != null || !isMultipleAttempt) {
                    LogFacade.logVerbose("Network", "SocketFactory udtSocketFuture is returning result");
                    return sock;
                }
                proxyChain.reset();
            } catch (IOException e) {
                LogFacade.logErrorFeature("SocketFactory", "Network", 
                        "IOException exception while creating udt socket in parallel thread: " + LogFacade.describeThrowable(e));
            } catch (InterruptedException e) {
                LogFacade.logErrorFeature("SocketFactory", "Network", 
                    "InterruptedException exception while creating udt socket in parallel thread: " + LogFacade.describeThrowable(e));
                return null;
            }
            if (isMultipleAttempt) {
                try {
                    LogFacade.logVerbose("Network", "SocketFactory udtSocketFuture thread is sleeping before retry for ms:" + delay);
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    LogFacade.logErrorFeature("SocketFactory", "Network", 
                        "InterruptedException exception while sleeping for UDT socket for multiple attempt: " 
                        + LogFacade.describeThrowable(ie));
                    return null;
                }
            }
        } while (isMultipleAttempt);
        // Reached only by a single attempt that ended in an IOException.
        return null;
    }

    /**
     * Sleeps the TCP delay first, so a TCP delay longer than the UDP delay gives UDT a head start.
     * Example: a TCP delay of 500 and a UDP delay of 0 let UDT try for 500 ms before TCP begins.
     * Failure and interruption return null, which completeParallel treats as a failed first
     * finisher.
     */
    private static Socket createTcpSocket(ProxySettings settings, boolean isSR, HostPort hostPort, ProxyChain proxyChain, ConnectionListener listener) {
        try {
            LogFacade.logVerbose("Network", "SocketFactory tcpSocketFuture is called ");
            LogFacade.logVerbose("Network", "SocketFactory tcpSocketFuture is called with tcp thread delay:" + settings.getCgpParallelConnectDelay());
            Thread.sleep(getTcpDelay(settings, isSR));
            LogFacade.logVerbose("Network", "SocketFactory tcpSocketFuture sleep over");
            return createBaseSocket(hostPort, proxyChain, listener);
        } catch (IOException e) {
            LogFacade.logErrorFeature("SocketFactory", "Network", 
                "Failed to create TCP socket in parallel thread due to IOException: " 
                + LogFacade.describeThrowable(e));
            return null;
        } catch (InterruptedException e) {
            LogFacade.logErrorFeature("SocketFactory", "Network", 
                "Interrupted while creating TCP socket in parallel thread. Thread execution was interrupted. Exception: " 
                + LogFacade.describeThrowable(e));
            return null;
        }
    }
}
