package com.pelvaro.sdk.cgp.factory

import com.pelvaro.sdk.cgp.CGPEvent
import com.pelvaro.sdk.cgp.CGPSDKNative
import com.pelvaro.sdk.cgp.CGPSDKSocket
import com.pelvaro.sdk.cgp.CGPSession
import com.pelvaro.sdk.cgp.CGPUser
import com.pelvaro.sdk.cgp.DataConsumer
import com.pelvaro.sdk.cgp.models.ClxmtpConfiguration

import java.io.IOException
import java.net.Socket

/**
 * Builder interface to enable usage various implementation of abstract Socket, SSL & Proxy builders
 */
interface CGPAbstractFactory {
    /**
     * The CLXMTP socket overload takes connection settings as separate fields instead of a ticket.
     */
    fun createCGPSDKSocket(
        lower: Socket,
        clxmtpCLStr: String,
        clxmtpCLResourceLocationStr: String,
        clxmtpCLFolderStr: String,
        clxmtpCorrelationIdStr: String,
        clxmtpCustomerIdStr: String,
        clxmtpPreferredZoneStr: String,
        clxmtpTelemetryStr: String,
        clxmtpLaunchMode: Int,
        clxmtpHostType: Int,
        clxmtpTimeout: Int,
        clxmtpNetworkTimeout: Int,
        cgpEvent: CGPEvent
    ): CGPSDKSocket

    /**
     * The ticket-based overload, used when a security ticket is available.
     */
    fun createCGPSDKSocket(
        lower: Socket,
        securityTicketData: ByteArray,
        cgpEvent: CGPEvent
    ): CGPSDKSocket

    fun createCGPSession(clxmtpConfiguration: ClxmtpConfiguration, cgpEvent: CGPEvent): CGPSession

    /**
     * The parameter name is kept as it stands because Kotlin callers may pass it as a named
     * argument.
     */
    fun createCGPSession(icaContsent: String, cgpEvent: CGPEvent): CGPSession

    /**
     * The native object receives both the user callbacks and the consumer that writes outgoing
     * data.
     */
    fun createCGPSDKNative(user: CGPUser, consumer: DataConsumer): CGPSDKNative

    /**
     * Creates a socket tunneled through an HTTP proxy.
     *
     * @param baseSocket An already-open socket to tunnel over
     * @param host       The proxy host
     * @param port       The proxy port
     */
    @Throws(IOException::class)
    fun createHTTPProxySocket(
        baseSocket: Socket,
        host: String,
        port: Int
    ): Socket

    /**
     * The base socket is expected to be already connected; the host is used for the TLS handshake.
     */
    @Throws(IOException::class)
    fun createSSLSocket(baseSocket: Socket, host: String): Socket
}
