/*
 * Runs HTTPTransport's client calls against a LoopbackServer that listens on a loopback port,
 * answers each accepted connection in order with the next scripted reply and records the header
 * the client sent on it. The first test reads a chunked body back through connectToURL. The second
 * makes tunnelConnection fail once on a 407 challenge, then succeed with credentials on a second
 * connection. Each test stores its server in the server field, so stopServer closes it after the
 * test whether or not the test passed.
 */
package com.pelvaro.client.io.net.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/**
 * The engine's HTTP client against a loopback server: a chunked download (the proxy script), and a
 * proxy tunnel that first asks for credentials.
 */
public class HTTPTransportTest {

    /** Answers each connection in turn with the next scripted reply and records the requests. */
    private static final class LoopbackServer implements AutoCloseable {
        final ServerSocket server;
        /**
         * Filled on the server thread and read on the test thread, so every access locks on the
         * list itself.
         */
        final List<String> requests = new ArrayList<>();
        /**
         * Kept so close can also shut the client connections that the thread leaves open after
         * replying.
         */
        final List<Socket> accepted = new ArrayList<>();

        LoopbackServer(String... replies) throws IOException {
            // Port 0 lets the system pick a free port, the backlog is 5 and the socket binds to
            // the loopback address only; host() and port() then tell the client where to connect.
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // Each reply serves exactly one connection: accept, record the header, write the
            // reply. The thread ends after the last reply, or when close makes accept or I/O fail.
            Thread t = new Thread(() -> {
                try {
                    for (String reply : replies) {
                        Socket s = server.accept();
                        accepted.add(s);
                        synchronized (requests) {
                            // The request is recorded before the reply is written, so once the
                            // client has read a reply, request(i) for that connection is already
                            // there.
                            requests.add(readHeader(s.getInputStream()));
                        }
                        // ISO-8859-1 maps each char to one byte, so the scripted text reaches the
                        // client byte for byte.
                        s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                        s.getOutputStream().flush();
                    }
                } catch (IOException ignored) {
                    // the test ends the server
                }
            });
            // A daemon thread does not keep the JVM alive if a test leaves it blocked in accept.
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        String host() {
            return server.getInetAddress().getHostAddress();
        }

        /**
         * Index i is the i-th accepted connection; asking before that connection was recorded
         * throws IndexOutOfBoundsException.
         */
        String request(int i) {
            synchronized (requests) {
                return requests.get(i);
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the server socket last also ends a thread still waiting in accept, through
            // the IOException it catches.
            for (Socket s : accepted) {
                s.close();
            }
            server.close();
        }
    }

    private LoopbackServer server;

    @After
    public void stopServer() throws IOException {
        // Null when a test failed before creating its server.
        if (server != null) {
            server.close();
        }
    }

    /**
     * Reads one byte at a time so nothing past the blank line that ends the header is consumed,
     * turning each byte into one char. If the stream ends first, the partial text is returned.
     */
    private static String readHeader(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Stops after max bytes or at end of stream, whichever comes first, so a caller that knows the
     * length need not wait for the peer to close.
     */
    private static String readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while (out.size() < max && (c = in.read()) != -1) {
            out.write(c);
        }
        return out.toString("ISO-8859-1");
    }

    @Test
    public void downloadsAChunkedBody() throws IOException {
        // The chunks are 6 bytes of "funct " and 9 bytes of "FindProxy", then the zero-size last
        // chunk, so the decoded body is the 15 characters "funct FindProxy".
        server = new LoopbackServer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "6\r\nfunct \r\n9\r\nFindProxy\r\n0\r\n\r\n");

        InputStream body = HTTPTransport.connectToURL("http://" + server.host() + ":" + server.port() + "/wpad.dat", null);

        // The limit of 100 is above the 15 body bytes, so this passes only when the body stream
        // reports its end after the last chunk while the server still holds the socket open.
        assertEquals("funct FindProxy", readAll(body, 100));
        assertTrue(server.request(0), server.request(0).startsWith("GET /wpad.dat HTTP/1.1\r\n"));
    }

    @Test
    public void proxyTunnelRaisesTheChallengeThenConnectsWithCredentials() throws IOException {
        server = new LoopbackServer(
                "HTTP/1.1 407 Proxy Authentication Required\r\n"
                        + "Proxy-Authenticate: Basic realm=\"corp\"\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.1 200 Connection established\r\n\r\nICA");

        // The first connection gets the 407 reply; with no credentials the call throws, carrying
        // the parsed Proxy-Authenticate header.
        AuthRequiredException challenge = assertThrows(AuthRequiredException.class,
                () -> HTTPTransport.tunnelConnection(null, "desk.example", 1494, server.host(), server.port(), null, true));
        assertTrue(challenge.parser.getSchemes().contains("Basic"));
        assertEquals("corp", challenge.parser.getSchemeParams("Basic").get("realm"));

        // This is the server's second connection, so its reply is the 200 with three bytes after
        // the header.
        Socket tunnel = HTTPTransport.tunnelConnection(null, "desk.example", 1494, server.host(), server.port(),
                "Basic dXNlcjpwdw==", true);

        // The bytes after the proxy's header belong to the tunnel.
        assertEquals("ICA", readAll(tunnel.getInputStream(), 3));
        tunnel.close();
        // Request 1 is the CONNECT of the second call; request 0 was the attempt without
        // credentials.
        String connect = server.request(1);
        assertTrue(connect, connect.startsWith("CONNECT desk.example:1494 HTTP/1.1\r\n"));
        assertTrue(connect, connect.contains("\r\nProxy-Authorization: Basic dXNlcjpwdw==\r\n"));
    }
}
