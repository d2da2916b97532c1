package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.CasUtils;
import com.pelvaro.client.TraceLogger;
import com.pelvaro.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.client.io.net.ip.proxy.ProxyLink;
import com.pelvaro.client.io.net.ip.proxy.RetryException;
import com.pelvaro.client.io.net.ip.udt.UDTSocket;
import com.pelvaro.client.util.NonRetryableException;
import com.pelvaro.client.util.ProxySupplier;
import com.pelvaro.udtlibrary.UDT_JNI;
import com.pelvaro.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * connectedSocket and connected are static, so all connections share them.
 */
public final class TCPSocketFactory {
    /**
     * The last socket that a proxy chain connected successfully.
     */
    protected static Socket connectedSocket;  

    /**
     * Set to true whenever connectedSocket is updated.
     */
    protected static boolean connected = true;

    /**
     * Connects to a host, directly or through proxies. While retryCount allows it, a short chain with the
     * fallback link is tried; otherwise a full chain is built. A failed attempt is retried while allowed.
     *
     * @param host
     *          the destination of the connection
     * @param port
     *          the port number on the destination
     * @param config
     *          configuration values
     * @param listener
     *          a class that does real time reporting of connection establishment
     * @param retryCount
     *          a counting object that selects the short or the full chain and whether to retry again
     * @param m_providerUDT
     *          supplies the UDT library for UDT sockets
     * @param sResuming
     *          whether a failed attempt may be retried; after a failure, retryCount decides it
     * */
    public static Socket connect(
            String host, int port, ConnectionConfig config, ConnectionListener listener,
            RetryCounter retryCount, ThrowingSupplier<UDT_JNI, IOException> m_providerUDT, boolean sResuming)
            throws IOException {
        // The destination stays the same across every retry; only the links used to reach it
        // change.
        Endpoint dest = new Endpoint(host, port, false);

        String udtGateway = config.getGatewayInfo().address;

        // UDT is tried only when enabled, and then only if it is forced or a gateway address is
        // present.
        boolean tryUdt = config.isUdtEnabled() && (config.isUdtForced() || !CasUtils.isNullOrEmpty(udtGateway));

        boolean encrypted = config.getEncryption().isEnabled();

        ProxyLink initTcp = new UdtProxyLink(null, encrypted, retryCount, config, tryUdt, m_providerUDT);
        ProxyLink proxyTcp = new TcpProxyLink(null, retryCount);

        ProxySupplier<ProxyLink>   fallbackLinkSupplier = null;
        // Both initial links share retryCount, so their behaviour follows the same counter as the
        // loop.
        ProxyLink[] currentFallbacks = new ProxyLink[]{initTcp, proxyTcp}; // initial set of links
        if (tryUdt){
            fallbackLinkSupplier = new FallbackProxySupplier(currentFallbacks, retryCount, config, host, port, listener, encrypted, udtGateway);
        }

        while (true) {
            // A fresh chain is built on every pass, so no chain state from a failed attempt
            // carries over.
            ProxyChain retryBuilder = new ProxyChain();
            retryBuilder.setLinks(currentFallbacks);
            if (retryCount.getAsBoolean()) {
                Log.i("TCPSocketFactory", "Creating initial short ProxyChain for UDT");
                // Use only the link that the fallback supplier provides.
                if (fallbackLinkSupplier != null) {
                    // The null slot is skipped by connectChain, so the chain uses only the
                    // supplied link.
                    retryBuilder.setLinks(new ProxyLink[]{ fallbackLinkSupplier.get(), null });
                }
            } else {
                Log.i("TCPSocketFactory", "Creating initial full ProxyChain for TCP");
                ProxyChainBuilder.build(config, host, port, listener, retryBuilder, fallbackLinkSupplier);
            }

            try {
                Socket socket = connectChain(dest, retryBuilder, listener);
                // A successful connection passes -1 to the counter.
                retryCount.countdown(-1L);
                return socket;
            } catch (IOException e) {
                // Without resuming, the first failure is thrown; after that, the counter alone
                // decides whether another attempt is made.
                if (!sResuming) {
                    throw e;
                }
                sResuming = retryCount.getAsBoolean();
            }
        }
    }

    static Socket connectDirect(Endpoint target,
                                ConnectionListener listener, boolean isGateway,
                                boolean sResuming, boolean isUdt,
                                ThrowingSupplier<UDT_JNI, IOException> providerUDT) throws IOException {
        Socket socket = null;
        InetAddress[] inetAddresses;

        if (listener != null) {
            listener.connectAttempt(target.host);
        }
        // returns all the Internet Addresses returned from resolution of given address

        inetAddresses = InetAddress.getAllByName(target.host);

        // try to connect each of the internet address until connection is successful, or all of them have failed
        IOException lastException = null;
        for (int i = 0 ; i < inetAddresses.length; i++) {
            try {
                if (isUdt) {
                    // The UDT library is fetched for each address, so a supplier failure counts as
                    // that address failing.
                    socket = new UDTSocket(providerUDT.getOrThrow(), inetAddresses[i], target.port, sResuming);
                } else {
                    socket = new Socket(inetAddresses[i], target.port);
                }

                try {
                    // Failing to set an option is only logged; the connected socket is still
                    // returned.
                    socket.setTcpNoDelay(true);
                } catch (SocketException e) {
                    Log.e("TCPSocketFactory", "Error message : " + Log.getStackTraceString(e));
                }
                // Set the socket timeout
                try {
                    if (isGateway) {
                        TraceLogger.log(64L, "The socket timeout has been set");
                        // 25 seconds
                        socket.setSoTimeout(25 * 1000);
                    } else {
                        TraceLogger.log(64L, "The socket timeout has NOT been set");
                    }
                } catch (SocketException e) {
                    Log.e("TCPSocketFactory", "Error message : " + Log.getStackTraceString(e));
                }

                // Stops at the first address that connects; later addresses are not tried.
                break;

            } catch (IOException e) {
                lastException = e;
            }
        }

        if (socket == null) {
            if (lastException == null) {
                // Reached only if resolution returned no addresses at all.
                throw new IOException("No address found for " + target.toString());
            }

            throw lastException;
        }
        // returns a non-null socket to caller
        return socket;
    }

    public interface ThrowingSupplier<T, TException extends Exception> {
        T getOrThrow() throws TException;
    }

    /**
     * Supplies no proxy link.
     */
    static final ProxySupplier<ProxyLink> noProxy = () -> null;

    /**
     * Stops connectChain from trying any more link sets, without reporting a failure.
     */
    static class FinalBaseSocketException extends RetryException {
    }

    /**
     * Wraps the IOException of a failed base connection; connectChain reports it and rethrows the
     * cause.
     */
    static class BaseSocketException extends RetryException {
        private final IOException m_cause;

        public BaseSocketException(IOException cause) {
            m_cause = cause;
        }

        @Override
        public IOException getCause() {
            return m_cause;
        }
    }

    /**
     * Connect to a specified destination through 0 or more proxies, trying each set of links
     * that the chain supplies until one connects.
     *
     * @param target			The destination of the connection
     * @param chain			    Supplies the sets of proxy links to be traversed
     *                              in order to reach the destination.
     * @param listener          The user registered connection listener object
     * @throws IOException      if no set of links connects
     */
    public static Socket connectChain(
            Endpoint target, ProxyChain chain, ConnectionListener listener) throws IOException {

        IOException exception = null; // Exception which needs to be thrown if connection not established

        // A null result from nextLinks ends the loop.
        for (ProxyLink[] links = chain.nextLinks(); links != null; links = chain.nextLinks()) {
            if (listener != null) listener.reliabilitySet(null);
            Socket sock = null;   // Base socket of this attempt
            try {
                int i = 0;
                // If every entry is null, i reaches links.length and links[i] throws an
                // out-of-bounds exception.
                while (i < links.length && links[i] == null) {
                    i++;    // Skip over null link(s) so first element (if any) is a link.
                }

                // get the first link
                ProxyLink currentLink = links[i];

                // find the link after it
                int nextLinkIndex = i + 1;
                while (nextLinkIndex < links.length && links[nextLinkIndex] == null) {
                    nextLinkIndex++;
                }
                // The first socket goes to the next real link's endpoint, or straight to the
                // target when there is only one link.
                final Endpoint firstHop = (nextLinkIndex < links.length) ?
                        links[nextLinkIndex].endpoint : target;

                // establish the base socket
                try {
                    // Passing null asks the link to open a new base socket instead of wrapping
                    // one.
                    sock = currentLink.connect(null, firstHop, listener);
                } catch (FinalBaseSocketException e){
                    // No further sets of links are tried.
                    break;
                } catch (BaseSocketException e) {
                    Log.i("TCPSocketFactory", e.getCause()
                            .getMessage()==null?"":e.getCause().getMessage());
                    // The index reported is that of the hop the base socket was trying to reach.
                    chain.reportFailure(nextLinkIndex);
                    throw e.getCause();
                }

                // build proxy chain between each proxy
                Socket chained = sock;
                i = nextLinkIndex;
                while (i < links.length) {
                    currentLink = links[i];
                    Endpoint nextHop = currentLink.endpoint;   // what we will define as a hop

                    int j = i + 1;

                    while (j < links.length && links[j] == null) {
                        ++j;    // Pass over null "links" until we get to a real one.
                    }

                    // establish next hop
                    if (j < links.length) {
                        // finds the next link which exists and establish a connection from current link
                        ProxyLink nextProxyLink = links[j];
                        // A following link with no endpoint keeps the current link's own endpoint
                        // as the hop.
                        if (nextProxyLink.endpoint != null) {
                            nextHop = nextProxyLink.endpoint;
                        }
                    } else {
                        // we have reached to end of links array and connect to final Destination
                        nextHop = target;
                    }

                    Log.d("TCPSocketFactory", "Connecting proxy " + currentLink + " to " + nextHop);
                    // connect to next hop
                    try {
                        // Each link wraps the previous socket, so the order of links is the order
                        // of tunnelling.
                        chained = currentLink.connect(chained, nextHop, listener); // this may result in a more complex socket
                        i = j;
                    } catch (ProxyException e) {
                        // The failure is reported as nextLinkIndex + 1 whichever hop failed.
                        chain.reportFailure(nextLinkIndex + 1);
                        throw e;
                    }
                }

                if (listener != null) listener.connectSuccess();
                if (chained != null) {
                    connectedSocket = chained;
                    connected = true;
                }
                // On success connectedSocket is updated, and connected set to true, only when the
                // result is not null.
                return chained;    // Only successful return

            } catch (RetryException e) {
                // Close the base socket and try the next set of links without reporting a failure.
                if (sock != null) {
                    sock.close();
                }
                // A retryable failure goes straight to the next link set, with no connectFailed
                // call and no recorded exception.
                continue;
            } catch (IOException e) {
                exception = e;
            }
            if (listener != null) listener.connectFailed();
            if (sock != null) {
                sock.close();
            }
            // If we have a NonRetryableException, throw it so that the user is notified.
            if (exception instanceof NonRetryableException) {
                // A non-retryable error stops the loop at once; other errors are kept and the next
                // link set is tried.
                throw exception;
            }
        }

        // If we had an exception, pass it back to caller so an appropriate message can be reported.
        if (exception == null) {
            // Reached when no link set was tried, or when every attempt ended in retry or final
            // exceptions.
            exception = new IOException("Proxy chain creation failed to generate a base socket");
        }
        throw exception;
    }


}
