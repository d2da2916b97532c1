package com.pelvaro.vpn.http;

import android.content.Context;

import java.io.IOException;

import javax.net.SocketFactory;

import org.apache.http.HttpHost;

/**
 * A connection to one host: opens the socket through the subclass, sends requests and reads their
 * status and headers, then carries raw data both ways.
 */
public abstract class Connection
{
    final Context mContext;
    final HttpHost mHost;
    final boolean mKeepAlive;
    final SocketFactory socketFactory;
    AndroidHttpClientConnection mHttpClientConnection;
    private Headers mHeaders = new Headers();

    Connection(Context context, HttpHost host, boolean keepAlive, SocketFactory socketFactory)
    {
        mContext = context;
        mHost = host;
        mKeepAlive = keepAlive;
        this.socketFactory = socketFactory;
    }

    public abstract AndroidHttpClientConnection openConnection(Request req) throws IOException;

    abstract void closeConnection() throws IOException;

    abstract String getScheme();

    /**
     * Opens the connection for req unless one is already open; returns whether one is open.
     */
    public synchronized boolean openHttpConnection(Request req) throws IOException
    {
        if (mHttpClientConnection == null || !mHttpClientConnection.isOpen()) {
            mHttpClientConnection = openConnection(req);
        }
        return mHttpClientConnection != null && mHttpClientConnection.isOpen();
    }

    /**
     * Sends req and reads the response's headers; a successful response's body goes to the
     * request's event handler. Returns the status code.
     */
    public int processRequest(Request req) throws IOException
    {
        if (!openHttpConnection(req)) {
            throw new IOException("No connection to " + mHost);
        }
        mHttpClientConnection.sendRequest(req);
        Headers headers = new Headers();
        int status = mHttpClientConnection.parseResponseHeader(headers);
        mHeaders = headers;
        if (status == 200 && req.mEventHandler != null) {
            mHttpClientConnection.receiveResponseEntity(headers, req.mEventHandler);
        }
        return status;
    }

    public void setTimeout(int timeoutMillis) throws IOException
    {
        if (mHttpClientConnection != null) {
            mHttpClientConnection.setSocketTimeout(timeoutMillis);
        }
    }

    public Headers getHeaders()
    {
        return mHeaders;
    }

    public void sendData(byte[] data, int offset, int size) throws IOException
    {
        if (mHttpClientConnection == null) {
            throw new IOException("Not connected");
        }
        mHttpClientConnection.write(data, offset, size);
    }

    public int receiveData(byte[] data, int offset, int size) throws IOException
    {
        if (mHttpClientConnection == null) {
            throw new IOException("Not connected");
        }
        return mHttpClientConnection.read(data, offset, size);
    }

    public void cancel() throws IOException
    {
        closeConnection();
    }
}
