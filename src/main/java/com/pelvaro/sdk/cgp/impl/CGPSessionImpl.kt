/*
 * Starts and stops a CGP session from launch-file text: parseICA reads it as Java properties into
 * host, port and an optional securityTicket. createBaseSocket then opens a TCP socket to those
 * fields, directly or through the JVM's HTTP proxy, and adds SSL when a ticket exists. The factory
 * wraps that socket as a CGPSDKSocket, in CLXMTP mode or in ticket mode. startSession runs these
 * steps in that order, because each step reads state the one before it set. Any failure is logged,
 * passed to cgpEvent.onError, and makes startSession return false.
 */
package com.pelvaro.sdk.cgp.impl

import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.sdk.cgp.CGPEvent
import com.pelvaro.sdk.cgp.CGPSDKSocket
import com.pelvaro.sdk.cgp.CGPSession
import com.pelvaro.sdk.cgp.enum_.ErrorCode
import com.pelvaro.sdk.cgp.exception.CGPException
import com.pelvaro.sdk.cgp.factory.CGPAbstractFactory

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.Properties
import java.util.regex.Pattern

internal class CGPSessionImpl(
    private val icaContent: String,
    private val clxmtpCLStr: String,
    private val clxmtpCLResourceLocationStr: String,
    private val clxmtpCLFolderStr: String,
    private val clxmtpCorrelationIdStr: String,
    private val clxmtpCustomerIdStr: String,
    private val clxmtpPreferredZoneStr: String,
    private val clxmtpTelemetryStr: String,
    private val clxmtpLaunchMode: Int,
    private val clxmtpHostType: Int,
    private val clxmtpTimeout: Int,
    private val clxmtpNetworkTimeout: Int,
    private val enableCLXMTP: Boolean,
    private val cgpEvent: CGPEvent,
    private val cgpFactory: CGPAbstractFactory
) : CGPSession {

    private lateinit var baseSocket: Socket
    private lateinit var cgpSocket: CGPSDKSocket
    private var host: String? = null
    private var port: Int = 0
    /**
     * Set only when SSLProxyHost is present; it then turns on SSL and is the ticket used for the
     * non-CLXMTP socket.
     */
    private var securityTicket: String? = null

    /**
     * Passes empty strings, zeros and enableCLXMTP = false, so startSession always takes the
     * ticket path for sessions built this way.
     */
    constructor(icaContent: String, cgpEvent: CGPEvent, cgpFactory: CGPAbstractFactory):
        this(icaContent,"","","","","","","",0,0,0,0,false,cgpEvent,cgpFactory)

    override fun startSession(): Boolean {
        try {
            parseICA(icaContent)
            // SSL is requested only when parseICA found SSLProxyHost, since only that branch sets
            // securityTicket.
            createBaseSocket(host!!, port, securityTicket != null)

            cgpSocket = if(enableCLXMTP) {
                cgpFactory.createCGPSDKSocket(
                    baseSocket,
                    clxmtpCLStr, clxmtpCLResourceLocationStr, clxmtpCLFolderStr, clxmtpCorrelationIdStr, clxmtpCustomerIdStr,
                    clxmtpPreferredZoneStr, clxmtpTelemetryStr, clxmtpLaunchMode, clxmtpHostType, clxmtpTimeout, clxmtpNetworkTimeout,
                    cgpEvent)
            } else {
                // Without SSLProxyHost the ticket is null, so this !! throws into the catch below
                // and startSession returns false.
                cgpFactory.createCGPSDKSocket(baseSocket, securityTicket!!.toByteArray(), cgpEvent)
            }

            return cgpSocket.startSocket()
        } catch (cgpException: Exception) {
            AppLogger.logThrowable(TAG, "Failed to start CGP connection.", cgpException)
            cgpEvent.onError(CGPException(cgpException.message, ErrorCode.ERROR_CGP_SESSION_START_FAILED) )
        }
        return false
    }

    override fun stopSession(): Boolean {
        try {
            // If startSession failed before cgpSocket was assigned, there is nothing to stop, so
            // this counts as success.
            return if (::cgpSocket.isInitialized) cgpSocket.stopSocket() else true
        } catch (e: Exception) {
            AppLogger.logThrowable(TAG, "Failed to stop CGP connection.", e)
        }
        return false
    }

    @Throws(CGPException::class)
    private fun connect(serverName: String, serverPortNumber: Int): Socket {
        var socket: Socket? = null
        try {
            socket = Socket()
            val transportSocketAddress = InetSocketAddress(serverName, serverPortNumber)
            socket.connect(transportSocketAddress, Constants.SOCKET_CONNECTION_TIMEOUT)
            socket.tcpNoDelay = Constants.SOCKET_TCP_NODELAY
            socket.soTimeout = Constants.SOCKET_SO_TIMEOUT
        } catch (e: UnknownHostException) {
            val logText = "Can not resolve server: $serverName"
            AppLogger.logWarning(TAG, logText)
            throw CGPException(logText, ErrorCode.ERROR_CGP_SOCKET_CREATE_FAILED)
        } catch (e: IOException) {
            AppLogger.logThrowable(TAG, "Failed to setup socket connection.", e)
            throw CGPException(e, ErrorCode.ERROR_CGP_SOCKET_CREATE_FAILED)
        }
        return socket
    }

    @Throws(CGPException::class)
    private fun createBaseSocket(host: String, port: Int, enableSSL: Boolean) {
        val proxyHost = System.getProperty(Constants.HTTP_PROXY_HOST)
        // A missing, non-numeric or non-positive proxy port means a direct connection, even if a
        // proxy host is set.
        val proxyPort = System.getProperty(Constants.HTTP_PROXY_PORT)?.toIntOrNull()
        try {
            if (proxyHost != null && (proxyPort != null && proxyPort > 0)) {
                baseSocket = connect(proxyHost, proxyPort)
                // The TCP link goes to the proxy, and the factory is given the real host and port
                // to reach through it.
                baseSocket = cgpFactory.createHTTPProxySocket(baseSocket, host, port)
            } else {
                baseSocket = connect(host, port)
            }

            if (enableSSL) {
                // SSL wraps the proxied or direct socket last, using the real host rather than the
                // proxy name.
                baseSocket = cgpFactory.createSSLSocket(baseSocket, host)
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(TAG, "Failed to create base socket.", e)
            throw CGPException(e, ErrorCode.ERROR_CGP_SOCKET_CREATE_FAILED)
        }
    }

    @Throws(CGPException::class, IOException::class)
    private fun parseICA(icaContent: String) {
        val properties = Properties()
        // Uses the platform default charset; properties format means "key=value" lines, with later
        // duplicate keys winning.
        val byteArrayInputStream = ByteArrayInputStream(icaContent.toByteArray())
        properties.load(byteArrayInputStream)

        val icaProxyHost = properties.getProperty(Constants.ICA_SSLProxyHost)
        if (icaProxyHost != null) {
            // The greedy (.*) splits at the last colon followed by digits, e.g. "gw:443" gives
            // host "gw" and port 443. Digits beyond Int range throw from toInt.
            val pattern = Pattern.compile("(.*):" + "(\\d+)")
            val matcher = pattern.matcher(icaProxyHost)
            if (matcher.find()) {
                host = matcher.group(1)
                port = matcher.group(2).toInt()
            } else {
                AppLogger.logWarning(TAG, "Invalid ICA_SSLProxyHost: $icaProxyHost")
                throw CGPException("Failed to parse ICA_SSLProxyHost", ErrorCode.ERROR_CGP_ICA_PARSE_FAILED)
            }
            // In this mode the Address value is taken whole as the security ticket, not as a host.
            securityTicket = properties.getProperty(Constants.ICA_ADDRESS) ?: run {
                AppLogger.logWarning(TAG, "ICA_ADDRESS is null")
                throw CGPException("Failed to parse ICA_ADDRESS", ErrorCode.ERROR_CGP_ICA_PARSE_FAILED)
            }
        } else {
            // Without SSLProxyHost, the host comes from Address and the port from CGPAddress. Any
            // port in Address is ignored.
            val icaAddress = properties.getProperty(Constants.ICA_ADDRESS)
            var pattern = Pattern.compile("(.*)" + ":" + "(\\d+)")
            var matcher = pattern.matcher(icaAddress)
            if (matcher.find()) {
                host = matcher.group(1)
            } else {
                AppLogger.logWarning(TAG, "Invalid Address: $icaAddress")
                throw CGPException("Failed to parse Address", ErrorCode.ERROR_CGP_ICA_PARSE_FAILED)
            }

            val icaCGPAddress = properties.getProperty(Constants.CGP_ADDRESS)
            pattern = Pattern.compile("(.*)" + ":" + "(\\d+)")
            matcher = pattern.matcher(icaCGPAddress)
            if (matcher.find()) {
                // Only the port of CGPAddress is kept, e.g. "x:1234" sets port 1234 and drops "x".
                port = matcher.group(2).toInt()
            } else {
                AppLogger.logWarning(TAG, "Invalid CGPAddress: $icaCGPAddress")
                throw CGPException("Failed to parse CGPAddress", ErrorCode.ERROR_CGP_ICA_PARSE_FAILED)
            }
        }
    }

    companion object {
        private val TAG = "Shield:CGPCLXMTPSDK"
    }
}
