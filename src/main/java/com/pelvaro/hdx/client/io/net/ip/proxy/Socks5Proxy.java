/*
 * Performs a SOCKS5 handshake on an already connected socket. connect writes a greeting offering
 * no authentication or username/password, and authenticate reads the server's choice; for
 * username/password it sends credentials and checks the reply. A CONNECT request for the target is
 * then written, and the whole reply, including the bound address and port, is consumed so the
 * socket is left at the start of tunnelled data. Credentials come from the configured pair, the
 * shared cache or an Authenticator prompt. csgMode only switches error keys to their CSG variants.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.hdx.client.io.net.ip.ConnectionListener;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.HostPort;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * SOCKS5 proxy with optional username/password authentication. IPv6
 * addresses are not supported.
 */
public final class Socks5Proxy extends AbstractAuthProxy
{
    /**
     * Static table shared by all Socks5Proxy instances and keyed by the proxy target's string, so
     * cached credentials carry over to later connections to the same proxy.
     */
    private static final Hashtable cache = new Hashtable();

    /**
     * When true, the CSG error keys are used instead of the plain SOCKS keys.
     */
    private boolean csgMode = false;

    public Socks5Proxy(HostPort target, Authenticator settings, final String username, final String password)
    {
        super(target, settings, username, password);
    }

    /**
     * Reads the server's method selection and performs username/password
     * authentication when the server asks for it.
     */
    private boolean authenticate(InputStream in, OutputStream out) throws IOException
    {
        String playExceptionMessage;
        if (csgMode)
        {
            playExceptionMessage = "PRXY_CSG_SOCKS_ERROR";
        }
        else
        {
            playExceptionMessage = "PRXY_SOCKS_ERROR";
        }
        // A single read is expected to return the whole method-selection reply; any count other
        // than 2 or 8, including -1 at end of stream, is an error.
        final byte[] buf = new byte[256];
        int bytes;
        try
        {
            bytes = in.read(buf);
        }
        catch (IOException e)
        {
            throw new ProxyException(playExceptionMessage, e, (String) null);
        }
        // An 8-byte answer has the shape of the SOCKS4 reply that Socks4Proxy reads. If its first
        // byte is zero, false is returned and connect reports PRXY_CONNECTION_ERROR; otherwise the
        // plain SOCKS key is used even in CSG mode.
        if (bytes == 8) // 8-byte reply with a zero first byte: not accepted
        {
            if (buf[0] != 0)
            {
                throw new ProxyException("PRXY_SOCKS_ERROR", (String) null);
            }
            return false;
        }
        else if (bytes != 2)
        {
            throw new ProxyException(playExceptionMessage, (String) null);
        }

        // First byte should be version (5).
        if (buf[0] != 5)
        {
            throw new ProxyException(playExceptionMessage, (String) null);
        }

        // 0x00 - No Authentication required.
        if (buf[1] == 0)
        {
            return true; // authenticated with no auth
        }
        // 0x02 - Username/password
        else if (buf[1] != 2)
        {
            // Any method other than 0 or 2, including the 0xFF no-acceptable-methods answer, is
            // rejected.
            throw new ProxyException(playExceptionMessage, (String) null);
        }

        // The configured pair is used on first use when both parts are non-empty, and a cached
        // complete pair is reused as is. Otherwise the Authenticator is asked, and only that path
        // counts as an attempt.
        Credentials credentials = (Credentials) getCachedState();

        if ((credentials == null) && !ClientUtil.isNullOrEmpty(this.username) && !ClientUtil.isNullOrEmpty(this.password))
        {
            credentials = new Credentials(this.username, this.password);
            cacheState(credentials);
        }
        else if ((credentials == null) || !credentials.isComplete())
        {
            // The prompt is labelled "SOCKS"; a null answer clears the cache and ends with a fatal
            // error that has no overview key.
            credentials = this.settings.getUserCredentials("SOCKS", this.target.toString());

            if (credentials == null)
            {
                clearCachedState();
                String key = "PRXY_AUTH_FAILED_ERROR_SOCKS";
                if (csgMode)
                {
                    key = "PRXY_AUTH_FAILED_ERROR_CSG";
                }
                throw new FatalProxyException(key, null);
            }

            incrementAttempts();
            cacheState(credentials);
        }

        writeAuthCredentials(out, credentials);

        // On rejection, give up after three prompts on this instance, or when a prompt was made
        // and showQuestionDialog returns false; otherwise RetryException leaves connect with the
        // cached credentials still in place.
        if (!readAuthReply(in))
        {
            if (isExhausted() || ((getAttempts() != 0) && !this.settings.showQuestionDialog()))
            {
                clearCachedState();
                String key = "PRXY_AUTH_FAILED_ERROR_SOCKS";
                if (csgMode)
                {
                    key = "PRXY_AUTH_FAILED_ERROR_CSG";
                }
                throw new FatalProxyException(key, null);
            }
            throw new RetryException();
        }

        // Reached only after the server's status byte was 0.
        credentials.setVerified(true);

        return true; // authenticated
    }

    /**
     * Reads and discards the bound address of a connect reply.
     */
    private void readAddress(InputStream in) throws IOException
    {
        int b;
        final byte[] buf = new byte[512];
        // The address type byte decides how many bytes follow: 4 for IPv4, or a length byte and
        // that many bytes for a name. For example, type 3 with length 11 is followed by 11 name
        // bytes, and the 512-byte buffer exceeds the largest length of 255.
        switch (b = in.read())
        {
            // Address Type
            case 0x01: // IPv4
                if (readFully(in, buf, 0, 4) != 4)
                {
                    throw new SocketException("Error in read IPV4 address.");
                }
                break;
            case 0x03: // DNS name
                if ((b = in.read()) == -1)
                {
                    throw new EOFException();
                }
                if (readFully(in, buf, 0, b) != b)
                {
                    throw new SocketException("Error in read domain name address.");
                }
                break;
            case 0x04: // IPv6, not supported
                throw new SocketException("IPv6 not supported for SOCKS.");
            case -1: // EOF condition
                throw new EOFException();
            default: // not supported
                throw new SocketException("Unrecognised SOCKS address type: " + b);
        }
    }

    /**
     * Reads and discards the bound port of a connect reply.
     */
    private void readBoundPort(InputStream in) throws IOException
    {
        // The port's two bytes are read and discarded; fewer than two means the stream ended.
        final byte[] buf = new byte[2];
        if (readFully(in, buf, 0, 2) != 2)
        {
            final String val;
            if (!csgMode)
            {
                val = "PRXY_SOCKS_ERROR";
            }
            else
            {
                val = "PRXY_CSG_SOCKS_ERROR";
            }
            throw new ProxyException(val, (String) null);
        }
    }

    /**
     * Returns true if the server accepted the username and password.
     */
    private boolean readAuthReply(InputStream in)
    {
        // Only the status byte at index 1 is checked and must be 0. A short read or an IOException
        // returns false, which authenticate treats like a rejection.
        boolean retVal = false;
        final byte[] b = new byte[2];
        try
        {
            int bytes = readFully(in, b, 0, 2);

            retVal = (bytes == 2) && (b[1] == 0);
        }
        catch (IOException e)
        {
            // A read failure counts as a rejected authentication.
        }
        return retVal;
    }

    /**
     * Returns false if the connect request was rejected.
     */
    private boolean readConnectReply(InputStream in) throws ProxyException
    {
        // The first three bytes are version, reply code and reserved byte. Only the reply code is
        // checked, and a nonzero code returns false before the address is read.
        final byte[] b = new byte[3];
        try
        {

            if (readFully(in, (byte[]) b, 0, 3) != 3)
            {
                final String val;
                if (!csgMode)
                {
                    val = "PRXY_SOCKS_ERROR";
                }
                else
                {
                    val = "PRXY_CSG_SOCKS_ERROR";
                }
                throw new ProxyException(val, (String) null);
            }

            if (b[1] != 0)
            {
                return false; // rejected by the socks destination.
            }

            // Reading the bound address and port consumes the rest of the reply, so the next bytes
            // on the stream belong to the tunnelled connection.
            readAddress(in);

            readBoundPort(in);
        }
        catch (IOException e)
        {
            // Short reads, end of stream and unsupported address types from readAddress all become
            // one key, without the cause.
            final String val;
            if (!csgMode)
            {
                val = "PRXY_SOCKS_ERROR";
            }
            else
            {
                val = "PRXY_CSG_SOCKS_ERROR";
            }
            throw new ProxyException(val, (String) null);
        }
        return true; // success!
    }

    /**
     * Sends the username/password authentication request.
     */
    private void writeAuthCredentials(OutputStream out, Credentials credentials) throws ProxyException
    {
        // 514 bytes covers the longest message: 3 header bytes plus up to 255 bytes each of
        // username and password. getBytes uses the platform default charset, and each part is cut
        // to 255 bytes.
        final byte[] b = new byte[514];
        final byte[] username = credentials.username.getBytes();
        final byte[] password = credentials.password.getBytes();
        final int u_len = Math.min(username.length, 0xFF);
        final int p_len = Math.min(password.length, 0xFF);
        int len = 0;
        int str_len = 0;

        b[len] = 0x01; // version
        len++; // length = 1

        b[len] = (byte) u_len; // username length
        len++; // length = 2

        System.arraycopy((byte[]) username, 0, (byte[]) b, len, u_len);
        str_len = u_len;
        len += str_len; // length = 2 + u_len.

        b[len] = (byte) p_len; // password length
        len++; // length = 2 + u_len + 1

        System.arraycopy((byte[]) password, 0, (byte[]) b, len, p_len);
        len += p_len; // length = 3 + u_len + p_len

        // For example, username "bob" and password "pw" give 01 03 b o b 02 p w, which is 3 + 3 +
        // 2 = 8 bytes.
        try
        {
            out.write(b, 0, len);
        }
        catch (IOException e)
        {
            final String val;
            if (!csgMode)
            {
                val = "PRXY_SOCKS_ERROR";
            }
            else
            {
                val = "PRXY_CSG_SOCKS_ERROR";
            }
            throw new ProxyException(val, e, (String) null);
        }
    }

    /**
     * Sends the CONNECT request for the given target.
     */
    private void writeConnectRequest(OutputStream out, HostPort target) throws IOException
    {
        // 262 bytes fits the longest request: 4 header bytes, a length byte, 255 name bytes and 2
        // port bytes.
        final byte[] b = new byte[262];
        int str_len = 0;
        int len = 0;

        b[len] = 0x05; // Version
        len++; // len == 1

        b[len] = 0x01; // Command
        len++; // len == 2

        b[len] = 0x00; // Reserved
        len++; // len == 3

        // IPv4 literals go as four raw bytes, 10 bytes in all; InetAddress.getByName parses a
        // literal without a name lookup.
        if (ClientUtil.isValidIpv4Address(target.host))
        {
            b[len] = 0x01; // Address Type (IPv4)
            len++; // len == 4

            final byte[] ipv4 = InetAddress.getByName(target.host).getAddress();
            System.arraycopy(ipv4, 0, b, len, 4);
            str_len = 4;
            len += str_len; // len == 8

            b[len] = (byte) (target.port >> 8);
            len++; // len == 9

            b[len] = (byte) (target.port);
            len++; // len == 10

            out.write(b, 0, len);
        }
        else
        {
            b[len] = 0x03; // Address Type; Domain Name
            len++; // len == 4

            // Other hosts are sent as an ASCII name for the proxy to resolve. For example, an
            // 11-byte name with port 443 gives 4 + 1 + 11 + 2 = 18 bytes, with port bytes 0x01
            // 0xBB.
            final String javaCharset = PlatformUtils.getCharsetName("ASCII");

            final byte[] bytes = target.host.getBytes(javaCharset);
            str_len = Math.min(bytes.length, 255);
            b[len] = (byte) str_len; // Domain Name length
            len++; // len == 5

            System.arraycopy(bytes, 0, b, len, str_len);
            len += str_len; // len =+ str_len

            b[len] = (byte) (target.port >> 8);
            len++; // len =+ 1

            b[len] = (byte) (target.port);
            len++; // len =+ 1

            out.write(b, 0, len);
        }
    }

    /**
     * Sends the greeting offering no authentication and username/password.
     */
    private void writeGreeting(OutputStream out) throws ProxyException
    {
        // Offering both methods lets authenticate accept either answer, 0 or 2.
        final byte[] b = new byte[] { 0x05, // Version 5
                0x02, // 2 methods
                0x00, // No Authentication
                0x02 // Username/Password
        };

        try
        {
            out.write(b, 0, b.length);
        }
        catch (IOException e)
        {
            final String val;
            if (!csgMode)
            {
                val = "PRXY_SOCKS_ERROR";
            }
            else
            {
                val = "PRXY_CSG_SOCKS_ERROR";
            }
            throw new ProxyException(val, (String) null);
        }
    }

    /**
     * The order is fixed: greeting, method choice with optional authentication, CONNECT, then
     * reply. Each read consumes exactly what the previous write provoked on the same streams.
     */
    @Override
    public Socket connect(Socket socket, HostPort target, ConnectionListener listener) throws IOException
    {
        final InputStream in;
        final OutputStream out;
        try
        {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
        catch (IOException e)
        {
            final String val;
            if (!csgMode)
            {
                val = "PRXY_SOCKS_ERROR";
            }
            else
            {
                val = "PRXY_CSG_SOCKS_ERROR";
            }
            throw new ProxyException(val, e, (String) null);
        }

        writeGreeting(out);

        // False here comes only from the 8-byte reply case in authenticate.
        if (!authenticate(in, out))
        {
            throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);
        }

        try
        {
            writeConnectRequest(out, target);
        }
        catch (IOException e)
        {
            final String val;
            if (!csgMode)
            {
                val = "PRXY_SOCKS_ERROR";
            }
            else
            {
                val = "PRXY_CSG_SOCKS_ERROR";
            }
            throw new ProxyException(val, e, (String) null);
        }

        // A nonzero reply code means the proxy refused the target.
        if (!readConnectReply(in))
        {
            throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);
        }

        return socket;
    }

    @Override
    protected Hashtable getCache()
    {
        return cache;
    }

    /**
     * Enables CSG mode, which selects CSG-specific error messages.
     */
    public void enableCsgMode(final boolean value)
    {

        this.csgMode = true;
    }

}
