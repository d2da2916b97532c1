/*
 * SSLPeerUnverifiedException subtype that HttpClientIOExceptionFilter maps to the
 * SSLHOSTNAME_MISMATCH status.
 */
package com.pelvaro.client.httputilities;

import javax.net.ssl.SSLPeerUnverifiedException;

public class HostnameSSLPeerUnverifiedException extends SSLPeerUnverifiedException
{
    public HostnameSSLPeerUnverifiedException(String reason)
    {
        super(reason);
    }
}
