/*
 * Base socket factory whose sockets are handed to the running CitrixVpnService through protect()
 * before they connect. Concrete factories must implement every createSocket overload and call
 * protect on each socket they make.
 */
package com.pelvaro.vpn.http;

import com.pelvaro.vpn.service.CitrixVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public abstract class CtxSocketFactory
    extends SocketFactory
{

    /**
     * Returns true even when no service instance exists, so callers go on creating the socket; the
     * service's own protect result is not used.
     */
    protected boolean protect(final Socket socket)
    {
        final CitrixVpnService service = CitrixVpnService.getInstance();
        if (service != null) {
            service.protect(socket);
        }
        return true;
    }

    /**
     * Redeclared abstract because SocketFactory's own no-argument version throws instead of
     * creating a socket, so every subclass must supply one.
     */
    @Override
    public abstract Socket createSocket() throws IOException, UnknownHostException;

    @Override
    public abstract Socket createSocket(String host, int port) throws IOException, UnknownHostException;

    @Override
    public abstract Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException, UnknownHostException;

    @Override
    public abstract Socket createSocket(InetAddress address, int port) throws IOException, UnknownHostException;

    @Override
    public abstract Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException, UnknownHostException;

}
