/*
 * Runs a local JDK HttpServer and sends Apache HttpClient requests through an AuthManHttpClient
 * built on the default AuthMan. One test sets HANDLE_REDIRECTS and wraps the client in
 * AutoRedirectingHttpClient, so a 302 from /old is followed to /new. The other test points the
 * plain client at a port that was just closed and expects an IOException.
 */
package com.pelvaro.client.httputilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account screen's client: requests pass through the engine's default AuthMan, redirects followed on top. */
@RunWith(RobolectricTestRunner.class)
public class AuthManHttpClientTest {

    @Test
    public void aRedirectedRequestPassesThroughTheDefaultAuthManToTheServer() throws Exception {
        // Port 0 asks the system for a free port, which is read back later from
        // server.getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/old", exchange -> {
            exchange.getResponseHeaders().add("Location", "/new");
            // A length of -1 tells HttpServer that the 302 has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/new", exchange -> {
            byte[] body = "discovered".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpGet get = new HttpGet("http://localhost:" + server.getAddress().getPort() + "/old");
            // The redirect flag is set on the request's own parameters. The wrapper is then
            // expected to follow the Location header to /new.
            get.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

            HttpResponse response = new AutoRedirectingHttpClient(new AuthManHttpClient(DefaultAuthMan.DEFAULT_AUTHMAN)).execute(get);

            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("discovered", EntityUtils.toString(response.getEntity()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aServerThatIsNotThereFailsWithAnIOException() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port number with nothing listening
        // on it, so the request has no server to reach.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        try {
            new AuthManHttpClient(DefaultAuthMan.DEFAULT_AUTHMAN).execute(new HttpGet("http://localhost:" + port + "/"));
            fail("a request to a closed port succeeded");
        } catch (IOException expected) {
        }
    }
}
