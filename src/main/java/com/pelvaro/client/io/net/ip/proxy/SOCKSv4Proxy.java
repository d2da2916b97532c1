/*
 * Sends a SOCKS v4 CONNECT request on a socket that already reaches the proxy and returns that
 * same socket once the proxy grants it. A dotted-quad target is sent as a four-byte address. Any
 * other host name is sent using the SOCKS 4a form, so the proxy resolves the name itself. Only the
 * first two reply bytes are checked.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.HostPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Supports CONNECT requests using SOCKS v4.
 */
public final class SOCKSv4Proxy extends Proxy {
    /**
     * The version byte a SOCKS v4 reply must start with.
     */
    private static final byte SOCKS_REPLY_VERSION = 0x00;
    private static final byte SOCKS_CONNECT = 0x01;
    private static final byte SOCKS_VERSION = 0x04;
    /**
     * Reply code meaning the request was granted.
     */
    private static final byte SOCKS_REQUEST_GRANTED = 0x5a;

    public SOCKSv4Proxy(HostPort hostPort) {
        super(hostPort);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.io.net.ip.proxy.Proxy#connect(java.net.Socket, com.pelvaro.client.io.net.ip.HostPort, com.pelvaro.client.io.net.ip.ConnectionStartupListener)
     */
    @Override
    public Socket connect(Socket baseSocket, HostPort hostPort, ConnectionStartupListener csl) throws ProxyException {
        InputStream input;
        OutputStream output;
        try {
            input = baseSocket.getInputStream();
            output = baseSocket.getOutputStream();
        } catch (IOException e) {
            throw new ProxyException("PRXY_SOCKS_ERROR", e, (String) null);
        }

        try {
            sendConnect(output, hostPort);
        } catch (IOException e) {
            throw new ProxyException("PRXY_SOCKS_ERROR", e, (String) null);
        }

        if (!readConnectReply(input))
            throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);

        // On success the same socket is returned, now carrying the tunnelled stream.
        return baseSocket;
    }

    private void sendConnect(OutputStream output, HostPort hostPort) throws IOException {
        byte[] buffer = new byte[262];

        // Version
        buffer[0] = SOCKS_VERSION;

        // Connect
        buffer[1] = SOCKS_CONNECT;

        // Port number
        buffer[2] = (byte) (hostPort.port >> 8);
        // The port is written big-endian, so 443 becomes 0x01, 0xBB.
        buffer[3] = (byte) hostPort.port;

        if (Util.isDottedQuad(hostPort.host)) {
            // Target host is a dotted quad
            // Target host address
            InetAddress address = InetAddress.getByName(hostPort.host);
            // For a literal IPv4 string, getByName parses the address without a DNS lookup. Its
            // four bytes are followed by an empty user ID, giving a 9-byte request.
            System.arraycopy(address.getAddress(), 0, buffer, 4, 4);

            // User ID
            buffer[8] = 0x00;

            output.write(buffer, 0, 9);
        } else {
            // Target host is not a dotted quad
            // Target host address - we always use
            // 0.0.0.1
            buffer[4] = 0;
            // An address of 0.0.0.x with a nonzero last byte is the SOCKS 4a signal that a host
            // name follows the user ID's terminator.
            buffer[5] = 0;
            buffer[6] = 0;
            buffer[7] = 1;

            // User ID
            buffer[8] = 0x00;

            // Domain name
            String encoding = Platform.getEncodingFor("ASCII");
            byte[] address = hostPort.host.getBytes(encoding);
            int addressLength = Math.min(address.length, 255);
            System.arraycopy(address, 0, buffer, 9, addressLength);

            // 0 terminator
            buffer[addressLength + 9] = 0x00;

            // The request is 9 header bytes plus the name plus its terminator; "abc" gives 13
            // bytes.
            output.write(buffer, 0, addressLength + 9 + 1);
        }
    }

    private boolean readConnectReply(InputStream input) throws ProxyException {
        byte[] buffer = new byte[8];
        int read;
        try {
            // A SOCKS v4 reply is always 8 bytes long.
            read = readFully(input, buffer, 0, 8);
        } catch (IOException e) {
            throw new ProxyException("PRXY_SOCKS_ERROR", e, (String) null);
        }

        // A short read or a wrong version byte is a protocol error, distinct from a refused
        // request.
        if (read != 8 || buffer[0] != SOCKS_REPLY_VERSION)
            throw new ProxyException("PRXY_SOCKS_ERROR", (String) null);

        // Any reply code other than 0x5a returns false, which connect reports as
        // PRXY_CONNECTION_ERROR.
        return buffer[1] == SOCKS_REQUEST_GRANTED;
    }
}
