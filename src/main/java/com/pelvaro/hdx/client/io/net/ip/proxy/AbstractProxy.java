package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.hdx.client.io.net.ip.ConnectionListener;
import com.pelvaro.client.io.net.ip.HostPort;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Base class for proxies that set up a connection through a proxy server.
 */
public abstract class AbstractProxy
{
    /**
     * The target's string form is the cache key used by subclasses.
     */
    public final HostPort target;

    protected AbstractProxy(HostPort target)
    {
        this.target = target;
    }

    /**
     * Returns the socket once the proxy has accepted the connection to the endpoint.
     */
    public abstract Socket connect(Socket socket, HostPort endpoint, ConnectionListener listener) throws IOException;

    /**
     * Reads up to length bytes, stopping early at end of stream; returns the count read.
     */
    final int readFully(InputStream in, byte[] b, int offset, final int length) throws IOException
    {
        // Loops because one read may return fewer bytes than asked. A result below length means
        // the stream ended first, and callers treat that as an error.
        final int expected = length;
        int read = 0;
        int total_read = 0;
        int remaining = expected;
        while (total_read < expected && ((read = in.read(b, offset, remaining)) != -1))
        {
            total_read += read;
            remaining -= read;
            offset += read;
        }
        return total_read;
    }
}
