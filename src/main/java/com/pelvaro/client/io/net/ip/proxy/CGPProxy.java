/*
 * Wraps a socket that already reaches the gateway in a CGPSocket carrying the security ticket, and
 * acts as that socket's reconnector. When shouldReconnect accepts an error, reconnectSocket keeps
 * opening fresh TCP sockets to this proxy's own host and port, through the lower proxy chain,
 * until one succeeds or the time-to-live runs out. The notifier hears about the start, the outcome
 * and throttled progress updates; m_lastToastShowTime holds the throttle state between calls.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.gui.CGPReconnectNotifier;
import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.ProxyChain;
import com.pelvaro.client.io.net.ip.TCPSocketFactory;
import com.pelvaro.client.util.CtxSupplier;
import com.pelvaro.sdk.cgp.CGPReconnector;
import com.pelvaro.sdk.cgp.CGPSocket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class CGPProxy extends Proxy implements CGPReconnector {

    // Show the toast only after the last one is over 6 seconds old.
    private static final int TOAST_SHOW_TIMEOUT = 6000;

    /**
     * Held in milliseconds; the constructor converts the seconds it is given.
     */
    private int m_timeToLive;
    private boolean m_reconnectDisabled;
    /**
     * Stays null when the ticket is empty. Otherwise it holds the ticket's UTF-8 bytes, or its
     * default-charset bytes if that encoding is unavailable.
     */
    private byte[] m_securityTicketData;

    /**
     * A value of 0 means no update notification has been shown yet.
     */
    private long m_lastToastShowTime;

    private final CtxSupplier<ProxyChain> m_lowerChain;
    private CGPReconnectNotifier m_notifier;

    public CGPProxy(String nextHost, int port, CtxSupplier<ProxyChain> lowerChain,
            ConnectionStartupListener csl, int timeToLive, String securityTicket) {
        super(new HostPort(nextHost, port));
        // For example, 180 seconds becomes 180000 ms.
        m_timeToLive = timeToLive * 1000;
        m_lowerChain = lowerChain;
        m_notifier = csl.getCgpReconnectNotifier();
        if (!Util.isEmpty(securityTicket)) {
            try {
                m_securityTicketData = securityTicket.getBytes(Platform.getEncodingFor("UTF8"));
            } catch (UnsupportedEncodingException e) {
                m_securityTicketData = securityTicket.getBytes();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.io.net.ip.proxy.Proxy#connect(java.net.Socket, com.pelvaro.client.io.net.ip.HostPort, com.pelvaro.client.io.net.ip.ConnectionStartupListener)
     */
    @Override
    public Socket connect(Socket baseSocket, HostPort hostPort, ConnectionStartupListener csl)
            throws ProxyException {
        try {
            // This object is passed as the CGPReconnector, which lets the socket call back into
            // shouldReconnect and reconnectSocket when it fails.
            Socket s = new CGPSocket(baseSocket, "127.0.0.1", hostPort.port, this, m_securityTicketData);

            if (csl != null) csl.reliabilitySet(this);

            return s;
        } catch (IOException e) {
            throw new ProxyException("PRXY_TUNNEL_ERROR", e, "PRXY_CGP_ERROR");
        }
    }

    /**
     * After this call, shouldReconnect returns false for every exception.
     */
    public void disableReconnect() {
        m_reconnectDisabled = true;
    }

    private void showReconnectAttemptToast() {
        long timeNow = System.currentTimeMillis();

        // For example, if the last update was shown at 10000 ms, one at 15000 ms is suppressed
        // because 5000 is not over 6000. One at 16001 ms is shown.
        if (m_lastToastShowTime == 0 || (timeNow - m_lastToastShowTime) > TOAST_SHOW_TIMEOUT) {
            m_lastToastShowTime = timeNow;
            m_notifier.onCgpReconnect(CGPReconnectNotifier.Status.Update);
        }

    }

    /* (non-Javadoc)
     * @see com.pelvaro.sdk.cgp.CGPReconnector#reconnectSocket()
     */
    @Override
    public Socket reconnectSocket() throws IOException {
        m_notifier.onCgpReconnect(CGPReconnectNotifier.Status.Started);
        long startTime = System.currentTimeMillis();
        Socket newSocket = null;
        // The in-loop call that follows is suppressed immediately, so repeated attempts raise at
        // most one update every six seconds.
        showReconnectAttemptToast();
        while (newSocket == null) {
            // Once the elapsed time reaches m_timeToLive the loop ends and null is returned. With
            // a time-to-live of zero, no attempt is made at all.
            if (System.currentTimeMillis() - startTime < m_timeToLive) {
                try {
                    showReconnectAttemptToast();
                    // The lower chain is fetched again on every attempt, and the connection goes
                    // to this proxy's own host and port.
                    newSocket = TCPSocketFactory.makeSocket(proxyHostPort, m_lowerChain.get(), null);
                } catch (IOException e) {
                    // A failed attempt is printed, and the loop tries again while time remains.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        return newSocket;
    }

    @Override
    public void reconnectSucceeded() {
        m_notifier.onCgpReconnect(CGPReconnectNotifier.Status.Succeeded);
    }

    @Override
    public void reconnectFailed() {
        m_notifier.onCgpReconnect(CGPReconnectNotifier.Status.Failed);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.sdk.cgp.CGPReconnector#shouldReconnect(java.lang.Exception)
     */
    @Override
    public boolean shouldReconnect(Exception e) {
        // BindException is a SocketException, and SocketException and UnknownHostException are
        // IOExceptions. The first test therefore covers them all, and the last clause excludes
        // only bind failures.
        return !m_reconnectDisabled
               && (e instanceof IOException
                   || e instanceof SocketException
                   || e instanceof UnknownHostException)
               && !(e instanceof BindException);
    }

}
