/*
 * Sets a protocol mask on the socket factory and checks that a new unconnected socket has exactly
 * the matching TLS versions enabled, in that order. It also checks that an empty mask is refused.
 */
package com.pelvaro.cck.jsse.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import javax.net.ssl.SSLSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sessions and store requests ask for the TLS versions by a bit mask (SslProxy, TlsSocketFactory). */
@RunWith(RobolectricTestRunner.class)
public class CitrixSSLSocketFactoryTest {

    @Test
    public void enablesTheTlsVersionsOfTheMask() throws Exception {
        CitrixSSLSocketFactory factory = CitrixSSLSocketFactory.getSocketFactory();
        // With 4 and 8 combined, the test expects TLSv1.2 and TLSv1.3 and nothing else.
        factory.setProtocolVersion(4 | 8);
        try (SSLSocket socket = (SSLSocket) factory.createSocket()) {
            assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.3"}, socket.getEnabledProtocols());
        }
        // A mask of 0 selects no version, so setProtocolVersion throws instead of accepting it.
        assertThrows(CitrixSSLException.class, () -> factory.setProtocolVersion(0));
    }
}
