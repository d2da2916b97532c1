/*
 * Creates plain TCP sockets from the default SocketFactory and passes each one through protect()
 * after binding and before connecting. It is served as a lazily created singleton. Every public
 * createSocket overload turns its arguments into socket addresses and funnels into one helper, and
 * a subclass changes the kind of socket by overriding getSocketFactory.
 */
package com.pelvaro.vpn.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class ProtectedSocketFactory
    extends CtxSocketFactory
{

    private final SocketFactory socketFactory;
    private static CtxSocketFactory instance = null;

    protected ProtectedSocketFactory()
    {
        socketFactory = SocketFactory.getDefault();
    }

    /**
     * Called for every new socket, which lets subclasses substitute the underlying factory.
     */
    protected SocketFactory getSocketFactory()
    {
        return socketFactory;
    }

    public static CtxSocketFactory getInstance()
    {
        // Synchronizing on the class means concurrent first calls create only one instance.
        synchronized (ProtectedSocketFactory.class) {
            if (instance != null) {
                return instance;
            }
            instance = new ProtectedSocketFactory();
            return instance;
        }
    }

    /**
     * Order matters. The socket is created unconnected, bound to the local address (an ephemeral
     * one when null), protected, and only then connected. If protect returns false, the socket is
     * closed and null is returned. IOExceptions are caught here and not passed on.
     */
    private Socket createSocketImpl(final SocketAddress destAddress, final SocketAddress localAddress)
    {
        Socket socket = null;
        try {
            socket = getSocketFactory().createSocket();
            socket.bind(localAddress);
            if (protect(socket)) {
                socket.connect(destAddress);
            } else {
                socket.close();
                socket = null;
            }
        } catch (IOException exc) {
        }

        return socket;
    }

    @Override
    public Socket createSocket() throws IOException, UnknownHostException
    {
        return createSocketImpl(null, null);
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException
    {
        // Host name resolution happens before the socket exists, so an UnknownHostException
        // reaches the caller rather than the helper's catch.
        return createSocketImpl(new InetSocketAddress(InetAddress.getByName(host), port), null);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port) throws IOException, UnknownHostException
    {
        // The address is turned into its literal text and parsed back, so no name lookup takes
        // place.
        return createSocketImpl(new InetSocketAddress(address.getHostAddress(), port), null);
    }

    @Override
    public Socket createSocket(final String host,
                               final int port,
                               final InetAddress clientAddress,
                               final int clientPort) throws IOException, UnknownHostException
    {
        // Binds to the given client address and port before connecting; a client port of 0 lets
        // the system choose one.
        return createSocketImpl(new InetSocketAddress(InetAddress.getByName(host), port), new InetSocketAddress(clientAddress, clientPort));
    }

    @Override
    public Socket createSocket(final InetAddress address,
                               final int port,
                               final InetAddress clientAddress,
                               final int clientPort) throws IOException, UnknownHostException
    {
        return createSocketImpl(new InetSocketAddress(address.getHostAddress(), port), new InetSocketAddress(clientAddress, clientPort));
    }
}
