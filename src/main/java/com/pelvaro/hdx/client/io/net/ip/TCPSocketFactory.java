package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.client.io.net.ip.HostPort;
import app.proxy.CgpProxy;
import app.resources.ResourceIds;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.hdx.client.io.net.ip.proxy.RetryException;
import com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket;
import com.pelvaro.hdx.client.util.Marker;
import com.pelvaro.hdx.client.util.ObjectSupplier;
import com.pelvaro.udtlibrary.UDT_JNI;
import com.pelvaro.util.LogFacade;
import audio.FeatureFlags;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A static class that encapsulates the nuances of connecting
 * to the specified host either directly, or via a CGP server
 * as required.  If a CGP server is used, and we attempt to
 * connect via UDT, then we fall back to TCP if this fails.
 */

public abstract class TCPSocketFactory {
    /**
     * Shared across all connections, with no synchronization.
     */
    static Socket lastConnectedSocket = null;
    static boolean socketConnected = true;

    /**
     * Wraps a base-socket IOException so connectProxyChain can skip past the base layer and
     * rethrow the real cause.
     */
    private static class BaseSocketException extends RetryException {
        private final IOException cause;

        @Override
        public IOException getCause() {
            return cause;
        }

        BaseSocketException(IOException cause) {
            this.cause = cause;
        }
    }

    /**
     * Thrown by the last base layer to end the whole chain attempt.
     */
    private static class FinalBaseSocketException extends RetryException {}

    private final static ObjectSupplier defaultProxySupplier = TCPSocketFactory::noProxy;

    static ObjectSupplier getDefaultProxySupplier() {
        return defaultProxySupplier;
    }

    static Socket getSocket(HostPort hpAddr,
                            ConnectionListener listener,
                            boolean isCgp,
                            boolean tlsOn,
                            boolean useUDT,
                            ThrowingSupplier jniSupplier) throws IOException {
        Socket baseSocket = null;
        baseSocket = createSocket(hpAddr, listener, isCgp, tlsOn, useUDT, jniSupplier);
        return baseSocket;
    }

    /**
     * Connect to the specified host,port and return the socket (or UDTSocket)
     *
     * @param hpAddr      hostAndPort of the server we want to connect to
     * @param listener    code to be executed in different stages
     * @param isCgp       whether this socket is CGP or not
     * @param isTls       whether TLS is used on the UDT connection
     * @param useUDT      whether to use TCP or UDT for connection creation
     * @param jniSupplier a supplier of a UDT JNI object to pass to UDT socket
     *                    so it can create a UDT connection
     * @return The TCP Socket (UDTSocket) created with the hostname,port specified
     */
    private static Socket createSocket(HostPort hpAddr,
                                       ConnectionListener listener,
                                       boolean isCgp,
                                       boolean isTls,
                                       boolean useUDT,
                                       ThrowingSupplier jniSupplier) throws IOException {
        // Tries every resolved address in order and returns the first socket that connects; each
        // failure overwrites the last exception.
        Socket s = null;
        LogFacade.logVerbose("Network", "TCPSocket Factory getSocket called with useUDT:" + useUDT + " CGP:" + isCgp);
        if (listener != null) {
            listener.connectAttempt(hpAddr.host);
        }

        //Get all addresses for hpAddr.host
        InetAddress[] addresses = InetAddress.getAllByName(hpAddr.host);
        IOException lastException = null;
        for (int i = 0; i < addresses.length; i++) {
            try {
                // The supplier is called once per address, so it may be called several times.
                if (useUDT)
                    s = new UDTSocket((UDT_JNI) jniSupplier.getOrThrow(),
                                      addresses[i],
                                      hpAddr.port,
                                      isTls);
                else
                    s = new Socket(addresses[i], hpAddr.port); // can throw IOException, with java.net.exception.
                try {
                    s.setTcpNoDelay(true);
                } catch (SocketException socketException) {
                    // Not fatal: log the problem and continue.
                    LogFacade.logError(TCPSocketFactory.class.getSimpleName(),
                            "Error message : " + LogFacade.describeThrowable(socketException));
                }

                // A feature flag decides whether the socket timeout is applied to CGP connections
                try{
                    // The 25-second read timeout is applied only when the flag is false and the
                    // connection is CGP; the flag defaults to true.
                    if (!FeatureFlags.getInstance().getBoolean(SessionManager.getInstance().getContext().getString(ResourceIds.socketTimeoutFlagKey), true)) {
                        if (isCgp) {
                            LogHelper.debug(64L, "The socket timeout has been set");
                            s.setSoTimeout(25 * 1000);
                        } else {
                            LogHelper.debug(64L, "The socket timeout has NOT been set");
                        }
                    }
                    else{
                        LogFacade.logVerbose(TCPSocketFactory.class.getSimpleName(), "The socket timeout has NOT been set for CVAD-25024");
                    }
                } catch (SocketException socketException) {
                    LogFacade.logError(TCPSocketFactory.class.getSimpleName(),
                            "Error message : " + LogFacade.describeThrowable(socketException));
                }
                return s;
            } catch (IOException ex) {
                lastException = ex;
            }
        }
        // Reached with a null lastException only when the host resolved to no addresses.
        if (null != lastException)
            throw lastException;
        throw new IOException("No address found for " + hpAddr.toString());
    }

    private static AbstractProxy noProxy() {
        return null;
    }

    /**
     * @param hpDest
     * @return The connected socket.
     */
    public static Socket connectProxyChain(HostPort hpDest, ProxyChain proxyChain, ConnectionListener listener) throws IOException {
        // Walks each proxy set the chain offers until one connects, a Marker exception asks for
        // another reliability, or the chain is exhausted.
        IOException lastIOException = null;

        ENDTRY:
        while (true) {
            // Set the next-in-the-chain indices, advancing as needed
            AbstractProxy[] proxies = proxyChain.nextProxies();
            if (proxies == null) { // no more reliability layers for this attempt
                break ENDTRY;
            }
            if (listener != null) {
                listener.reliabilitySet(null);
            }

            // Skip to first non-skipped proxy
            int idx = 0;
            while ((proxies[idx] == null) && (++idx < proxies.length)) ;
            Socket baseSocket = null;
            try {

                // The first non-null slot always builds the base socket and gets a null input
                // socket.
                int baseSocketProxy = idx; // index of BasePS entry for this attempt

                // Skip to the next non-skipped proxy
                while ((++idx < proxies.length) && (proxies[idx] == null)) ;

                // Get the host the base socket connects to
                HostPort hpGw = (idx < proxies.length) ? proxies[idx].target : hpDest;

                try {
                    LogFacade.logVerbose("Network", "Calling baseSocketProxy.connect()");
                    baseSocket = proxies[baseSocketProxy].connect(null, hpGw, listener);
                    if (baseSocket instanceof UDTSocket) {
                        LogFacade.logVerbose("Network", "baseSocketProxy.connect() returned UDTSocket");
                    } else {
                        LogFacade.logVerbose("Network", "baseSocketProxy.connect() returned TCPSocket");
                    }
                } catch (FinalBaseSocketException finalBaseSocketException) {
                    LogFacade.logError("Network", "FinalBaseSocketException");
                    break ENDTRY;
                } catch (BaseSocketException baseSocketException) {
                    LogFacade.logError("Network", "BaseSocketException");
                    LogFacade.logInfo(TCPSocketFactory.class.getSimpleName(), baseSocketException.getCause().getMessage() == null ? "" : baseSocketException.getCause().getMessage());
                    //BasePS failure - continue with the proxy following the base socket.
                    proxyChain.skipTo(idx);
                    // The cause is a plain IOException, so it reaches the outer IOException
                    // handler and not the RetryException one.
                    throw baseSocketException.getCause();
                }

                // Connect each subsequent proxy in the chain
                int firstProxyIdx = idx;
                Socket currSocket = baseSocket;
                while (idx < proxies.length) {
                    AbstractProxy currProxy = proxies[idx];
                    HostPort hp = currProxy.target;
                    while ((++idx < proxies.length) && (proxies[idx] == null)) ;
                    if (idx < proxies.length) {
                        // A following proxy with no target leaves the current proxy's own target
                        // in place.
                        if (proxies[idx].target != null) {
                            hp = proxies[idx].target;
                        }
                    } else {
                        hp = hpDest;
                    }

                    LogFacade.logVerbose(TCPSocketFactory.class.getSimpleName(), "Connecting proxy " + currProxy.toString() + " to " + hp);

                    try {
                        LogFacade.logVerbose("Network", "Calling currentProxy.connect(), currentProxy = " + currProxy);
                        currSocket = currProxy.connect(currSocket, hp, listener);
                    } catch (ProxyException e) {
                        LogFacade.logError("Network", "Proxy Failed, ex = " + e.getMessage());
                        LogFacade.logError("Network", "skipping proxy and rethrowing exception ");
                        //Set the next proxy in the chain to be 1 after the first proxy following the base socket.
                        proxyChain.skipTo(firstProxyIdx + 1);
                        throw e; //Rethrow exception to drop to parent catch
                    }
                }
                if (listener != null) {
                    listener.connectSuccess();
                }
                if (currSocket != null) {
                    lastConnectedSocket = currSocket;
                    socketConnected = true;
                }
                LogFacade.logVerbose("Network", "All proxies connected");
                return currSocket;
            } catch (RetryException retryException) {
                // Drop the base socket and try the next chain
                if (baseSocket != null) {
                    baseSocket.close();
                }
            } catch (IOException ex) {
                LogFacade.logError("Network", "Received Exception  in parent catch");
                lastIOException = ex;

                if (listener != null) {
                    listener.connectFailed();
                }
                // Tear down the base socket and give up on this chain.

                LogFacade.logVerbose("Network", "Closing base socket");
                // Once a base socket exists, any failure ends the whole call rather than trying
                // further sets.
                if (baseSocket != null) {
                    LogFacade.logVerbose("Network", "base socket is not null");
                    baseSocket.close();
                    throw lastIOException;
                }
                // another Marker exception occured. It wants to use a different reliability from our list
                if (lastIOException instanceof Marker) {
                    throw lastIOException;
                }
            }
        }
        LogFacade.logVerbose("Network", "lastIOException = " + lastIOException);

        // throw the failed exception
        if (lastIOException != null) {
            throw lastIOException;
        } else {
            throw new IOException("Proxy chain creation failed to generate a base socket");
        }
    }

    // Main entry funnel for connection.
    public static Socket connect(String host, int port,
                                 ProxySettings proxySettings,
                                 ConnectionListener listener,
                                 Fallback fallbackUDTToTCPPreferred,
                                 ThrowingSupplier udtJNISupplier,
                                 boolean allowRetries) throws IOException {

        // Main entry point. It builds a two-layer chain: the base socket, then a final layer that
        // counts the failure and ends the attempt.
        final HostPort destination = new HostPort(host, port, false);

        final String CGPHost = proxySettings.getCgpAddress().host;

        // Use CGP any time that CGP is permitted AND CGP is either top priority OR we have a specific server to talk to
        final boolean isUsingCGP = proxySettings.isCgpPermitted() && (proxySettings.isCgpSecurityTicket() ||
                !ClientUtil.isNullOrEmpty(CGPHost));

        final boolean isUsingTLS = proxySettings.getCgpRoute().isTls();

        /*
         * For non-CGP, all connections go through a basePS layer, which is either for TCP, and UDT
         * For CGP, the destination will be either the CGP server or the CGPGW server,
         * depending on whether AG's routing information can be extracted
         */

        AbstractProxy baseSocketProxy = null;
        baseSocketProxy = new AbstractProxy(null) {
            @Override
            public Socket connect(Socket localBaseSocket, HostPort hp, ConnectionListener listener) throws IOException {
                try {
                    LogFacade.logVerbose("Network", "TCPSocketFactory baseSocket code is called with force:"
                            + fallbackUDTToTCPPreferred.isForcedFallback());
                    // When TLS is on and UDT is preferred, it connects to the CGP route host
                    // instead of hp; the UDT flag comes from the same preference.
                    return getSocket((isUsingTLS && fallbackUDTToTCPPreferred.getAsBoolean()) ?
                            new HostPort(proxySettings.getCgpRoute().getHost(), proxySettings.getCgpRoute().getPort(), false) :
                            hp, listener, isUsingCGP, isUsingTLS, fallbackUDTToTCPPreferred.getAsBoolean(), udtJNISupplier);

                } catch (IOException ex) {
                    LogFacade.logInfo(TCPSocketFactory.class.getSimpleName(), "TCPSocketFactory.getSocket() connection failed: Base socket could not be connected. might be network issue ");
                    throw new BaseSocketException(ex);
                }
            }
        };

        AbstractProxy finalBaseSocketProxy = null; // to signal proxy chain reorchestration
        finalBaseSocketProxy = new AbstractProxy(null) {
            @Override
            public Socket connect(Socket localBaseSocket, HostPort hp, ConnectionListener listener) throws IOException {
                LogFacade.logVerbose("Network", "TCPSocketFactory baseSocket null proxy called");
                LogFacade.logInfo(TCPSocketFactory.class.getSimpleName(), "All connection attempts failed using " + (fallbackUDTToTCPPreferred.getAsBoolean() ? "UDT" : "TCP"));
                // A positive count records one failed round on the fallback counter, which may
                // switch it to TCP.
                fallbackUDTToTCPPreferred.countdown(1L);
                throw new FinalBaseSocketException();
            }
        };

        // Create the full CGP proxy chain, as long as it's enabled
        ObjectSupplier cgpProxyChainSupplier = null;


        AbstractProxy[] proxyChain = new AbstractProxy[]{baseSocketProxy, finalBaseSocketProxy};

        // If not using CGP, then there is a two-layer chain - just the basePS and the final basePS layer.
        // The destination for this is just the destination
        if (isUsingCGP) {
            // supply a CGPProxy to put in front of the chain
            cgpProxyChainSupplier = new ObjectSupplier() {
                // Captures the base/final pair so the CGP proxy can rebuild its inner chain.
                final AbstractProxy[] proxies = proxyChain;

                private ProxyChain getExtendedChain() {
                    ProxyChain chain = new ProxyChain().withProxies(proxies);
                    // While UDT is preferred the inner chain stays short, with no extra proxies
                    // found.
                    if (!fallbackUDTToTCPPreferred.getAsBoolean()) {
                        chain = ProxyFinder.findProxy(proxySettings, host, port, listener, chain, getDefaultProxySupplier());
                    }
                    return chain;
                }

                @Override
                public AbstractProxy get() {
                    final String tunnelBypass = proxySettings.isCgpSecurityTicket() ? host : null;
                    // With TLS, the CGP host is used unless it is "*" or a ticket is present, and
                    // then the route host is used; without TLS, "*" means the destination host
                    // itself.
                    final String cgpProxyAddress = isUsingTLS ?
                            (!CGPHost.equals("*") && !proxySettings.isCgpSecurityTicket()) ? CGPHost : proxySettings.getCgpRoute().getHost() :
                            CGPHost.equals("*") ? host : CGPHost;
                    final int CGPProxyPort = proxySettings.getCgpAddress().port;
                    if (isUsingTLS) {
                        LogFacade.logVerbose("Network", "TCPSocketFactory SSL Enabled");
                    } else {
                        LogFacade.logVerbose("Network", "TCPSocketFactory SSL Not enabled");
                    }

                    AbstractProxy ret = null;
                    ret = new CgpProxy(cgpProxyAddress, CGPProxyPort,
                            this::getExtendedChain,
                            listener,
                            tunnelBypass,
                            fallbackUDTToTCPPreferred,
                            null,
                            null,
                            proxySettings) {
                        @Override
                        public void disconnect() {
                            LogFacade.logInfo(TCPSocketFactory.class.getSimpleName(), "Connection established using " +
                                    (fallbackUDTToTCPPreferred.getAsBoolean() ? "UDT" : "TCP"));
                            // On disconnect a negative count resets the fallback timer.
                            fallbackUDTToTCPPreferred.countdown(-1L);
                            super.disconnect();
                        }
                    };
                    return ret;
                }
            };
        }

        // Loops until it connects, or until a failure occurs while retries are off; after each
        // failure, retries stay allowed only while UDT is still preferred.
        while (true) {
            ProxyChain chain = new ProxyChain().withProxies(proxyChain);

            if (fallbackUDTToTCPPreferred.getAsBoolean()) {
                LogFacade.logInfo(TCPSocketFactory.class.getSimpleName(), " TCPSocketFactory Creating initial short ProxyChain for UDT");
                if (cgpProxyChainSupplier != null) {
                    // Replaces the proxies with the CGP proxy alone; the null slot is skipped by
                    // the chain walk.
                    chain.withProxies(new AbstractProxy[]{(AbstractProxy) cgpProxyChainSupplier.get(),
                            null});
                }
            } else {
                LogFacade.logInfo(TCPSocketFactory.class.getSimpleName(), "Creating the initial full ProxyChain for TCP: Adding baseSocketProxy and extending with all other proxy layers...");
                chain = ProxyFinder.findProxy(proxySettings, host, port, listener, chain, cgpProxyChainSupplier);
            }

            try {
                Socket connectedSocket = connectProxyChain(destination, chain, listener);

                // destination reachable with current proxy chain settings
                fallbackUDTToTCPPreferred.countdown(-1L);
                return connectedSocket;
            } catch (IOException ioex) {
                LogFacade.logError("Network", "Received IOEx: " + ioex.getLocalizedMessage());
                if (!allowRetries) {
                    // Connection failed and no fallback/recovery is allowed
                    throw ioex;
                }
                // Retry again only while UDT is still preferred.
                allowRetries = fallbackUDTToTCPPreferred.getAsBoolean();
            }
        }
    }
}
