/*
 * Singleton variant of ProtectedSocketFactory that builds its sockets from the platform default
 * SSLSocketFactory, so the inherited bind, protect and connect steps yield SSL sockets.
 */
package com.pelvaro.vpn.http;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ProtectedSSLSocketFactory
    extends ProtectedSocketFactory
{

    private final SocketFactory socketFactory;
    private static CtxSocketFactory instance = null;

    protected ProtectedSSLSocketFactory()
    {
        socketFactory = SSLSocketFactory.getDefault();
    }

    /**
     * Overriding this switches the inherited createSocketImpl to SSL; the superclass keeps its own
     * private plain factory, which this class does not read.
     */
    @Override
    protected SocketFactory getSocketFactory()
    {
        return socketFactory;
    }

    /**
     * Keeps a singleton separate from the superclass's, because each class has its own static
     * instance field; the class lock makes first creation happen once.
     */
    public static CtxSocketFactory getInstance()
    {
        synchronized (ProtectedSSLSocketFactory.class) {
            if (instance != null) {
                return instance;
            }
            instance = new ProtectedSSLSocketFactory();
            return instance;
        }
    }
}
