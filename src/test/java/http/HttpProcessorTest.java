/*
 * Each test writes raw request bytes into one end of a loopback socket pair and passes the
 * accepted end to HttpProcessor.processRequest, which fills an HttpMessage that is then checked.
 * The chunked test also sets status lines on that message directly.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvaro.mvpn.error.GatewayException;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MVPN proxy reads an app's request off its socket: request line, headers and body, plain or chunked. */
@RunWith(RobolectricTestRunner.class)
public class HttpProcessorTest {

    /**
     * The bytes are encoded as ISO-8859-1, one byte per character. shutdownOutput gives the reader
     * an end of stream. The connection waits in the backlog of 1 until accept, and the 5 s timeout
     * turns a read that waits for more bytes into a failure rather than a hang.
     */
    private static HttpMessage read(String raw) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            OutputStream out = client.getOutputStream();
            out.write(raw.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            client.shutdownOutput();
            try (Socket accepted = server.accept()) {
                accepted.setSoTimeout(5000);
                HttpMessage message = new HttpMessage();
                HttpProcessor.getInstance().processRequest(accepted, message);
                return message;
            }
        }
    }

    @Test
    public void readsRequestLineHeadersAndFixedLengthBody() throws Exception {
        // The request uses absolute form, so the host and port come from the URI and the path
        // drops "?q=1". Content-Length 5 limits the body to "hello", leaving "EXTRA" unread.
        HttpMessage message = read("POST https://app.example.test:8443/api/items?q=1 HTTP/1.1\r\n"
                + "Host: app.example.test:8443\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhelloEXTRA");

        assertEquals("POST", message.getRequestLine().getMethod());
        assertEquals("app.example.test", message.getRequestLine().getHost());
        assertEquals(8443, message.getRequestLine().getPort());
        assertEquals("/api/items", message.getRequestLine().getPath());
        // The header is found by its lower-case name although it was sent as "Content-Type".
        assertEquals("text/plain", message.getRequestHeaders().getHeader("content-type"));
        assertEquals("hello", new String(message.getBody(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void readsAChunkedBodyUpToItsLastChunkAndRejectsABadStatusLine() throws Exception {
        HttpMessage message = read("PUT /upload HTTP/1.1\r\nHost: app.example.test\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\nhello\r\n0\r\n\r\nIGNORED");
        // The chunked body keeps its framing up to the "0\r\n" line; the final blank line and
        // "IGNORED" are not part of it.
        assertEquals("5\r\nhello\r\n0\r\n", new String(message.getBody(), StandardCharsets.ISO_8859_1));

        message.setStatusLine("HTTP/1.1 404 Not Found");
        assertEquals("HTTP/1.1 404 Not Found", message.getStatusLine().format());
        try {
            // A code of "abc" is not numeric, so setStatusLine throws GatewayException.
            message.setStatusLine("HTTP/1.1 abc");
            fail("a status line without a numeric code was accepted");
        } catch (GatewayException expected) {
        }
    }
}
