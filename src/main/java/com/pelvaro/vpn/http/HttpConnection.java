/*
 * Opens a plain TCP socket to the request's host through the socket factory given at construction
 * and wraps it in an AndroidHttpClientConnection with an 8192-byte buffer.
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

/**
 * A plain (unencrypted) connection.
 */
public class HttpConnection extends Connection
{
    HttpConnection(Context context, HttpHost host, boolean keepAlive, SocketFactory socket)
    {
        super(context, host, keepAlive, socket);
    }

    @Override
    public AndroidHttpClientConnection openConnection(Request req) throws IOException
    {
        HttpHost host = req.getHost();
        // Uses the request's host rather than the mHost given to the constructor; the factory
        // returns an already connected socket.
        Socket sock = socketFactory.createSocket(host.getHostName(), host.getPort());
        // Reads block for at most HttpsConnection.SOCKET_TIMEOUT milliseconds until
        // Connection.setTimeout changes it.
        sock.setSoTimeout(HttpsConnection.SOCKET_TIMEOUT);
        AndroidHttpClientConnection conn = new AndroidHttpClientConnection();
        BasicHttpParams params = new BasicHttpParams();
        params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
        conn.setHttpContext(new BasicHttpContext());
        conn.bind(sock, params);
        return conn;
    }

    @Override
    void closeConnection() throws IOException
    {
        // Close is called only while the connection is open, so a second cancel does nothing.
        if (mHttpClientConnection != null && mHttpClientConnection.isOpen()) {
            mHttpClientConnection.close();
        }
    }

    @Override
    String getScheme()
    {
        // Reports the scheme "http".
        return HttpHost.DEFAULT_SCHEME_NAME;
    }
}
