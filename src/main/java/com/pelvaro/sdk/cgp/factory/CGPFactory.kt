/*
 * Builds the concrete sessions, sockets and native bridge behind CGPAbstractFactory, and wraps
 * existing sockets in an HTTP proxy tunnel or SSL. Each session and socket it creates is handed
 * this factory, so it can build its own parts through the same instance. The init block loads the
 * native library cck on each construction, before any method can run.
 */
package com.pelvaro.sdk.cgp.factory

import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory
import com.pelvaro.sdk.cgp.CGPEvent
import com.pelvaro.sdk.cgp.CGPSDKSocket
import com.pelvaro.sdk.cgp.CGPSession
import com.pelvaro.sdk.cgp.CGPUser
import com.pelvaro.sdk.cgp.DataConsumer
import com.pelvaro.sdk.cgp.impl.CGPSDKSocketImpl
import com.pelvaro.sdk.cgp.impl.CGPSessionImpl
import com.pelvaro.sdk.cgp.jni.CGPSDKNative
import com.pelvaro.sdk.cgp.models.ClxmtpConfiguration
import com.pelvaro.sdk.cgp.proxy.HTTPTransport

import java.io.IOException
import java.net.Socket

/**
 * A concrete realisation of {@link CGPAbstractFactory} using Citrix CCK Libraries for SSL & Proxy Communication.
 */
internal class CGPFactory : CGPAbstractFactory {
    /**
     * This ticket-based socket passes the ticket bytes straight through and takes none of the
     * CLXMTP settings that the other overload needs.
     */
    override fun createCGPSDKSocket(
        lower: Socket,
        securityTicketData: ByteArray,
        cgpEvent: CGPEvent
    ): CGPSDKSocket {
        return CGPSDKSocketImpl(lower, securityTicketData, cgpEvent, this)
    }

    override fun createCGPSession(icaContsent: String, cgpEvent: CGPEvent): CGPSession {
        return CGPSessionImpl(icaContsent, cgpEvent, this)
    }

    /**
     * The jni import gives CGPSDKNative a second meaning in this file, so the return type resolves
     * to the jni class, and the call spells out its full name.
     */
    override fun createCGPSDKNative(user: CGPUser, consumer: DataConsumer): CGPSDKNative {
        return com.pelvaro.sdk.cgp.jni.CGPSDKNative(user, consumer)
    }

    override fun createCGPSDKSocket(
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
    ): CGPSDKSocket {
        // An empty byte array takes the ticket slot that securityTicketData fills in the other
        // overload, and the flag is fixed at true.
        return CGPSDKSocketImpl(
            lower,
            byteArrayOf(),
            clxmtpCLStr,
            clxmtpCLResourceLocationStr,
            clxmtpCLFolderStr,
            clxmtpCorrelationIdStr,
            clxmtpCustomerIdStr,
            clxmtpPreferredZoneStr,
            clxmtpTelemetryStr,
            clxmtpLaunchMode,
            clxmtpHostType,
            clxmtpTimeout,
            clxmtpNetworkTimeout,
            true,
            cgpEvent,
            this
        )
    }

    override fun createCGPSession(
        clxmtpConfiguration: ClxmtpConfiguration,
        cgpEvent: CGPEvent
    ): CGPSession {
        // Unpacks the configuration field by field, icaContent first, in the constructor's
        // positional order; reordering either side would swap same-typed strings or ints without a
        // compile error.
        return CGPSessionImpl(
            clxmtpConfiguration.icaContent,
            clxmtpConfiguration.clxmtpCLStr,
            clxmtpConfiguration.clxmtpCLResourceLocationStr,
            clxmtpConfiguration.clxmtpCLFolderStr,
            clxmtpConfiguration.clxmtpCorrelationIdStr,
            clxmtpConfiguration.clxmtpCustomerIdStr,
            clxmtpConfiguration.clxmtpPreferredZoneStr,
            clxmtpConfiguration.clxmtpTelemetryStr,
            clxmtpConfiguration.clxmtpLaunchMode,
            clxmtpConfiguration.clxmtpHostType,
            clxmtpConfiguration.clxmtpTimeout,
            clxmtpConfiguration.clxmtpNetworkTimeout,
            true,
            cgpEvent,
            this
        )
    }

    @Throws(IOException::class)
    override fun createHTTPProxySocket(baseSocket: Socket, host: String, port: Int): Socket {
        // The same host and port fill both address pairs of tunnelConnection, and the last two
        // arguments are fixed at null and false.
        return HTTPTransport.tunnelConnection(baseSocket, host, port, host, port, null, false)
    }

    @Throws(IOException::class)
    override fun createSSLSocket(baseSocket: Socket, host: String): Socket {
        return CitrixSSLSocketFactory.getSocketFactory().createSocket(baseSocket, host, 0, true)
    }

    init {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError out of
        // the constructor; loading it again in the same class loader does nothing.
        System.loadLibrary("cck")
    }
}
