/*
 * Chooses the connection type for a host: a plain HTTP connection over protected sockets, or an
 * HTTPS connection over protected SSL sockets that also receives the proxy host.
 */
package com.pelvaro.vpn.http;

import android.content.Context;

import org.apache.http.HttpHost;

public class ConnectionFactory
{
    public Connection getConnection(final Context context,
                                    final HttpHost httpHost,
                                    final HttpHost proxyHost,
                                    final boolean keepAlive)
    {
        // Only the exact scheme name "http" takes the plain path, and every other scheme goes to
        // HttpsConnection.
        if (httpHost.getSchemeName().equals(HttpHost.DEFAULT_SCHEME_NAME)) {
            return new HttpConnection(context, httpHost, keepAlive, ProtectedSocketFactory.getInstance());
        } else {
            return new HttpsConnection(context, httpHost, proxyHost, keepAlive, ProtectedSSLSocketFactory.getInstance());
        }
    }
}
