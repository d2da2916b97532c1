/*
 * Turns a client's CONNECT on a local socket into a served HTTPS session. The tunnel is
 * acknowledged, the socket is wrapped in server-side TLS, an HttpCore server connection is bound
 * to it, and that connection goes to a shared thread pool. The constructor builds a single
 * HttpService, using the parameters of the MitmServer it also creates, and every openTunnel call
 * reuses it. Facts about each connection reach the handler through HttpContext attributes.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;

import app.tunnel2.ServerTlsSocketFactory;

import com.pelvaro.mvpn.error.TunnelException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

/**
 * The HTTPS side of the local proxy: answers a client's CONNECT, takes the TLS that follows as its server (with the
 * tunnel's certificate) and serves the requests inside with HttpsHandler on pooled threads, each connection as a
 * MitmServer worker, so that a handler can switch the connection's mode.
 */
public class ConnectionPool {
    /**
     * Static, so every ConnectionPool instance submits its workers to the same executor.
     */
    private static final ExecutorService executor = ThreadPools.create(40);
    private final Context context;
    private final boolean modeSwitching;
    private final MitmServer server;
    private final HttpParams params;
    private final HttpService httpService;

    public ConnectionPool(Context context, String connectionType, boolean modeSwitching, ConnectionFactory socketFactory) {
        this.context = context;
        this.modeSwitching = modeSwitching;
        server = new MitmServer(context, connectionType, modeSwitching, socketFactory);
        params = server.createParams();
        ConnectionReuseStrategy reuseStrategy = new DefaultConnectionReuseStrategy();
        HttpRequestHandlerRegistry handlerRegistry = new HttpRequestHandlerRegistry();
        // The "*" pattern routes every request path to one HttpsHandler, which shares the reuse
        // strategy with the service.
        handlerRegistry.register("*", new HttpsHandler(reuseStrategy, connectionType, context, socketFactory));
        httpService = new HttpService(new BasicHttpProcessor(), reuseStrategy, new DefaultHttpResponseFactory());
        httpService.setParams(params);
        httpService.setHandlerResolver(handlerRegistry);
    }

    /**
     * The 200 reply must be written and flushed before the TLS handshake, because the client
     * starts TLS only after it sees the tunnel accepted.
     */
    public void openTunnel(Socket socket, String host, int port) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Socket tlsSocket;
        try {
            tlsSocket = ServerTlsSocketFactory.getInstance(context).createSocket(socket, host, port, true);
        } catch (TunnelException e) {
            // The raw socket is closed here because no worker will take it over, and the cause is
            // wrapped so callers deal with a single IOException type.
            socket.close();
            throw new IOException(e);
        }
        DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
        connection.bind(tlsSocket, params);
        // A new context with no parent is made for each connection, so these attributes never leak
        // between connections; handlers read them by these exact keys.
        HttpContext httpContext = new BasicHttpContext(null);
        httpContext.setAttribute("mitmsocket", tlsSocket);
        httpContext.setAttribute("modeSwitching", modeSwitching);
        httpContext.setAttribute("remoteHost", host);
        httpContext.setAttribute("remotePort", port);
        // ConnectionWorker is an inner class of MitmServer, hence server.new; submit returns
        // without waiting for the connection to be served.
        executor.submit(server.new ConnectionWorker(httpService, httpContext, connection, tlsSocket));
    }
}
