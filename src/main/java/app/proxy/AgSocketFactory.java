package app.proxy;

import gateway.ProxySession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.http.HttpHost;

/**
 * Sockets of the gateway ("AG") connections: whatever host a request names, the socket goes to the session's gateway
 * (port 443 unless it names another), through the given factory; the request itself is rewritten for the gateway.
 */
public class AgSocketFactory extends SocketFactory {
    private final SocketFactory delegate;

    public AgSocketFactory(SocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        HttpHost gateway = gateway();
        return delegate.createSocket(gateway.getHostName(), gatewayPort(gateway));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        HttpHost gateway = gateway();
        return delegate.createSocket(gateway.getHostName(), gatewayPort(gateway), localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(host.getHostName(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(address.getHostName(), port, localAddress, localPort);
    }

    private static HttpHost gateway() throws IOException {
        HttpHost gateway = ProxySession.getInstance().getGatewayHost();
        if (gateway == null) {
            throw new IOException("No gateway in the tunnel configuration");
        }
        return gateway;
    }

    private static int gatewayPort(HttpHost gateway) {
        return gateway.getPort() == -1 ? 443 : gateway.getPort();
    }
}
