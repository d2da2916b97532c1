/*
 * HTTP client connection to an upstream host, built by ConnectionFactory around an opened socket.
 * The socket is wrapped in a ClientSocket and bound to an Apache DefaultHttpClientConnection.
 * sendRequest runs the processor's request interceptors, sends the request, then runs the response
 * interceptors, such as the ones in this package, which read this object back from the context.
 * The mode and rewriter chosen by the factory decide what rewriteRequest does and what isMode
 * reports.
 */
package com.pelvaro.mvpn.mitm2;

import app.cert.Logger2;
import app.mitm.HttpLogUtils;
import gateway.ProxySession;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

public class ProxyConnection {
    private static Logger2 log = Logger2.getInstance();
    private Socket socket;
    private RequestRewriter rewriter;
    private String mode;
    private DefaultHttpClientConnection connection;
    private ClientSocket clientSocket;

    public ProxyConnection(Socket socket, RequestRewriter rewriter, String mode) throws IOException {
        this.socket = socket;
        clientSocket = new ClientSocket(this.socket);
        this.rewriter = rewriter;
        this.mode = mode;
        connection = new DefaultHttpClientConnection();
        try {
            // bind asks the socket for its streams, which installs the ClientConnectionStream used
            // by startRead and cancelRead. A bind failure is only logged, and the object is still
            // returned.
            connection.bind(clientSocket, createParams());
        } catch (IOException e) {
            log.errorWithThrowable("MVPN-MITM_Conn", "Bind socket failed", e);
        }
    }

    public HttpRequest rewriteRequest(HttpRequest original, String agHost, String clienCertInfo, String auth, ProxySession session, HttpContext context) {
        // The rewriter receives ProxySession.createDefault() in place of the session argument.
        return rewriter.rewrite(original, agHost, clienCertInfo, auth, ProxySession.createDefault(), context);
    }

    public HttpResponse sendRequest(HttpRequest request, BasicHttpProcessor basicHttpProcessor, HttpContext context) throws IOException, HttpException {
        HttpLogUtils.logRequest(request);
        // A new executor is made for each call. preProcess applies request interceptors, execute
        // writes the request and reads the response, and postProcess runs response interceptors,
        // whose exceptions propagate to the caller.
        HttpRequestExecutor executor = new HttpRequestExecutor();
        executor.preProcess(request, basicHttpProcessor, context);
        HttpResponse response = executor.execute(request, connection, context);
        executor.postProcess(response, basicHttpProcessor, context);
        return response;
    }

    public void close() throws IOException {
        clientSocket.close();
        connection.close();
    }

    public void replaceSocket(Socket socket) {
        // Starts a one-byte background read on the stream; the given socket is the one
        // ReadCallable closes if that read fails.
        clientSocket.startRead(socket);
    }

    public boolean isMode(String mode) {
        // The comparison ignores case, so "ag" and "AG" both match.
        return mode.equalsIgnoreCase(this.mode);
    }

    public Socket getClientSocket() {
        return clientSocket;
    }

    public boolean isOpen() {
        return connection.isOpen();
    }

    protected HttpParams createParams() {
        // 30-second read timeout, 8192-byte buffers, no stale-connection check, TCP_NODELAY on,
        // and linger -1, which leaves SO_LINGER off.
        return new BasicHttpParams().setIntParameter("http.socket.timeout", 30000).setIntParameter("http.socket.buffer-size", 8192).setBooleanParameter("http.connection.stalecheck", false).setBooleanParameter("http.tcp.nodelay", true).setIntParameter("http.socket.linger", -1);
    }

    public void closeClient() {
        clientSocket.closeInput();
    }

    /**
     * Interrupts any pending background read before shutting down the HTTP connection.
     */
    public void shutdown() throws IOException {
        clientSocket.cancelRead();
        connection.shutdown();
    }
}
