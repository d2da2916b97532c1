/*
 * Opens client connections for the https scheme. Each request's host gets a fresh socket from the
 * factory passed in, and that socket is wrapped in an AndroidHttpClientConnection carrying its own
 * HTTP context. The proxy host is stored at construction, and closing acts on the connection held
 * by the Connection base class.
 */
package com.pelvaro.vpn.http;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpsConnection extends Connection
{
    private static final String HTTP_CONNECTION = "http.connection";
    HttpHost mProxyHost = null;

    HttpContext httpContext = new BasicHttpContext();
    /**
     * Used both as the socket read timeout and as the bound connection's timeout: 60 seconds.
     */
    static final int SOCKET_TIMEOUT = 60000; // socket timeout in ms

    HttpsConnection(Context context, HttpHost host, HttpHost proxyHost, boolean keepAlive, SocketFactory socket)
    {
        super(context, host, keepAlive, socket);
        mProxyHost = proxyHost;
    }

    @Override
    public AndroidHttpClientConnection openConnection(Request req) throws IOException
    {
        AndroidHttpClientConnection conn = null;
        HttpHost host = req.getHost();
        // Connects to the request's host and port, not to the host given at construction.
        Socket sock = socketFactory.createSocket(host.getHostName(), host.getPort());
        sock.setSoTimeout(SOCKET_TIMEOUT);
        conn = new AndroidHttpClientConnection();
        BasicHttpParams cParams = new BasicHttpParams();
        final int buffsize = 8192;
        cParams.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, buffsize);
        HttpContext mhttpContext = new BasicHttpContext();
        // Each opened connection gets a context of its own, which stores the connection under the
        // "http.connection" attribute.
        mhttpContext.setAttribute(HTTP_CONNECTION, conn);
        conn.setHttpContext(mhttpContext);
        // Binding attaches the socket with an 8192-byte buffer; the timeout is then set again on
        // the bound connection.
        conn.bind(sock, cParams);
        conn.setSocketTimeout(SOCKET_TIMEOUT);
        return conn;
    }

    @Override
    void closeConnection() throws IOException
    {
        try {
            // Closes only a connection that exists and is still open, so repeated calls do
            // nothing.
            if (mHttpClientConnection != null && mHttpClientConnection.isOpen()) {
                mHttpClientConnection.close();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    String getScheme()
    {
        // Yields "https" by appending to HttpHost's default scheme name "http".
        return HttpHost.DEFAULT_SCHEME_NAME + "s";
    }
}
