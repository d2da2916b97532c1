/*
 * Wraps an already connected Socket and runs a CGPSDKNative session over its streams. startSocket
 * takes the streams, builds the native object through the factory with this instance for both
 * arguments, and connects with either the clxmtp settings or the ticket text. It then pumps socket
 * reads into native recv until the session callbacks set connected and tcpSvcConnected. Outgoing
 * bytes from the native side arrive through writeData, and later reads go through recvData.
 * startSocket must run before recvData, writeData or stopSocket, because it initialises the
 * lateinit streams and native object they use.
 */
package com.pelvaro.sdk.cgp.impl

import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.sdk.cgp.CGPEvent
import com.pelvaro.sdk.cgp.CGPSDKNative
import com.pelvaro.sdk.cgp.CGPSDKSocket
import com.pelvaro.sdk.cgp.CGPUser
import com.pelvaro.sdk.cgp.DataConsumer
import com.pelvaro.sdk.cgp.enum_.ErrorCode.*
import com.pelvaro.sdk.cgp.enum_.LogLevel
import com.pelvaro.sdk.cgp.exception.CGPException
import com.pelvaro.sdk.cgp.factory.CGPAbstractFactory
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket

/**
 * Extends an unconnected Socket() but forwards the address, linger, timeout and no-delay getters
 * and setters below to lower.
 */
class CGPSDKSocketImpl constructor(private val lower: Socket,
                                   private val securityTicketData: ByteArray,
                                   private val clxmtpCLStr: String,
                                   private val clxmtpCLResourceLocationStr: String,
                                   private val clxmtpCLFolderStr: String,
                                   private val clxmtpCorrelationIdStr: String,
                                   private val clxmtpCustomerIdStr: String,
                                   private val clxmtpPreferredZoneStr: String,
                                   private val clxmtpTelemetryStr: String,
                                   private val clxmtpLaunchMode: Int,
                                   private val clxmtpHostType:Int,
                                   private val clxmtpTimeout: Int,
                                   private val clxmtpNetworkTimeout:Int,
                                   private val enableClxmtp: Boolean,
                                   private val cgpEvent: CGPEvent,
                                   private val cgpAbstractFactory: CGPAbstractFactory) : Socket(), CGPSDKSocket, CGPUser, DataConsumer {

    /**
     * Fills every clxmtp string with "" and every int with 0, and sets enableClxmtp to false, so
     * startSocket always takes the ticket branch.
     */
    constructor(lower: Socket,
                securityTicketData: ByteArray,
                cgpEvent: CGPEvent,
                cgpAbstractFactory: CGPAbstractFactory) : this(lower, securityTicketData,"","","","","",
        "","",0,0,0,0,false,cgpEvent,cgpAbstractFactory)

    /**
     * wrapped socket's i/o streams
     */
    private lateinit var socketInput: InputStream
    private lateinit var socketOutput: OutputStream
    /**
     * Set only by sessionAccepted or sessionResumed; it ends startSocket's first handshake loop.
     */
    private var connected: Boolean = false
    /**
     * null means no channel response yet, and true or false is the result; startSocket waits while
     * it is null, then fails on false.
     */
    private var tcpSvcConnected: Boolean? = null

    /**
     * underlying native library
     */
    private lateinit var cgpSdkNative: CGPSDKNative

    /**
     * One reusable buffer of Kotlin's DEFAULT_BUFFER_SIZE (8192 bytes), overwritten by every
     * pumpData call.
     */
    private val inputBuffer = ByteArray(DEFAULT_BUFFER_SIZE)

    /**
     * Does one blocking read and hands exactly the bytes read to native recv, which must report
     * the same count; for example, reading 512 with recv returning 400 throws
     * ERROR_CGP_PROCESS_DATA_FAILED. Returns false at end of stream, and wraps an IOException as
     * ERROR_CGP_SOCKET_RECEIVE_DATA.
     */
    private fun pumpData(): Boolean {
        try {
            var noBytes = socketInput.read(inputBuffer)
            if (noBytes != -1) { // stream is open
                val recvLen = cgpSdkNative.recv(inputBuffer, 0, noBytes)
                if (recvLen != noBytes) {
                    AppLogger.logError(TAG, "Failed to process data, noBytes: $noBytes, recvLen: $recvLen")
                    throw CGPException("Failed to process data", ERROR_CGP_PROCESS_DATA_FAILED)
                }
                return true
            } else {
                return false
            }
        } catch (ex: IOException) {
            AppLogger.logThrowable(TAG, "Failed to read data from socket", ex)
            throw CGPException(ex, ERROR_CGP_SOCKET_RECEIVE_DATA)
        }
    }

    /**
     * Closes only lower; the native session is destroyed by stopSocket, not here.
     */
    override fun close() {
        this.lower.close()
    }

    /**
     * Leaving this unset would keep startSocket's second loop reading until the stream ends.
     */
    override fun connectionOpenResponse(opened: Boolean) {
        this.tcpSvcConnected = opened
    }

    override fun consumeData(data: ByteArray?, offset: Int, length: Int, reliability: Int) {
        //Not needed now
    }

    override fun getInetAddress(): InetAddress = this.lower.inetAddress

    override fun getLocalAddress(): InetAddress = this.lower.localAddress

    override fun getLocalPort(): Int = this.lower.localPort

    override fun getPort(): Int = this.lower.port

    override fun getSoLinger(): Int = this.lower.soLinger

    override fun getSoTimeout(): Int = this.lower.soTimeout

    override fun getTcpNoDelay(): Boolean = this.lower.tcpNoDelay

    override fun onClose() {

    }

    override fun onEmptyReconnectCookie() {

    }

    override fun onNewReliabilityTimeToLive(timeToLive: Int) {

    }

    override fun onNewStaTicket(securityTicketData: ByteArray?) {

    }

    /**
     * Reported to cgpEvent as an error instead of being thrown, so startSocket is not interrupted
     * by it.
     */
    override fun onNullVSR(data: ByteArray?) {
        cgpEvent.onError(CGPException("Receive null VSR", ERROR_CLXMTP_NULL_VSR))
    }

    override fun onVSR(data: ByteArray?, clxmtpTime: Long) {
        // data!! throws NullPointerException if the native side passes null.
        cgpEvent.onSuccess(data!!, clxmtpTime)
    }

    /**
     * Returns 0 when a chunk was processed and -1 at end of stream or on a CGPException, which is
     * logged and not rethrown.
     */
    override fun recvData(): Int {
        try {
            if (pumpData()) {
                return 0
            } else {
                return -1
            }
        } catch (sockEx: CGPException) {
            AppLogger.logThrowable(TAG, "Failed to read data from socket", sockEx)
        }
        return -1
    }

    override fun secureLog(logLevel: Int, message: String?) {
        // Any level other than INFO, WARN or ERROR is logged as debug; a null message throws at
        // the !!.
        val level = LogLevel.fromInteger(logLevel)
        when(level) {
            LogLevel.INFO -> AppLogger.logInfo(TAG, message!!)
            LogLevel.WARN -> AppLogger.logWarning(TAG, message!!)
            LogLevel.ERROR -> AppLogger.logError(TAG, message!!)
            else -> AppLogger.logDebug(TAG, message!!)
        }
    }

    override fun sessionAccepted() {
        connected = true
    }

    override fun sessionResumed() {
        connected = true
    }

    override fun setSoLinger(on: Boolean, lingerTimeout: Int) {
        this.lower.setSoLinger(on, lingerTimeout)
    }

    override fun setSoTimeout(timeout: Int) {
        this.lower.soTimeout = timeout
    }

    override fun setTcpNoDelay(on: Boolean) {
        this.lower.tcpNoDelay = on
    }

    /**
     * Blocks on socket reads until both handshake stages finish; it returns true or throws and
     * never returns false.
     */
    override fun startSocket(): Boolean {
        this.socketInput = lower.getInputStream()
        this.socketOutput = lower.getOutputStream()

        this.cgpSdkNative = cgpAbstractFactory.createCGPSDKNative(this, this)
        cgpSdkNative.configure()

        if (enableClxmtp) {
            cgpSdkNative.connect(clxmtpCLStr,
                    clxmtpCLResourceLocationStr,
                    clxmtpCLFolderStr,
                    clxmtpCorrelationIdStr,
                    clxmtpCustomerIdStr,
                    clxmtpPreferredZoneStr,
                    clxmtpTelemetryStr,
                    clxmtpLaunchMode,
                    clxmtpHostType,
                    clxmtpTimeout,
                    clxmtpNetworkTimeout)
        } else {
            // In this mode the ticket bytes are decoded as UTF-8 and passed as one string.
            cgpSdkNative.connect( securityTicketData.toString(Charsets.UTF_8))
        }

        // Only the callbacks change connected, so this loop relies on the data fed to recv
        // triggering sessionAccepted or sessionResumed.
        while(!connected) {
            if (!pumpData()) {
                AppLogger.logError(TAG, "Connection closed during handshake")
                throw CGPException("Connection closed during handshake", ERROR_CGP_HANDSHAKE_FAILED)
            }
        }
        AppLogger.logInfo(TAG,"CGP handshake complete")
        while(tcpSvcConnected == null) {
            if (!pumpData()) {
                AppLogger.logError(TAG, "Connection closed during creating channel")
                throw CGPException("Connection closed during creating channel", ERROR_CGP_CHANNEL_CREATE_FAILED)
            }
        }
        AppLogger.logInfo(TAG, "TCP svc handshake complete")
        // A false channel response fails here, after both loops have ended.
        if (!tcpSvcConnected!!) {
            AppLogger.logError(TAG, "Failed to connect tcp service tunnel")
            throw CGPException("Failed to connect tcp service tunnel", ERROR_CGP_SERVICE_TUNNEL_CREATE_FAILED)
        }
        return true
    }

    /**
     * lower is closed before destroySession; the result is true only when destroySession returns
     * 0, and any exception, including one from close, becomes ERROR_CGP_SOCKET_CLOSE_FAILED.
     */
    override fun stopSocket(): Boolean {
        try {
            this.lower.close()
            val result = cgpSdkNative.destroySession()
            return result == 0
        } catch (ex: Exception) {
            AppLogger.logError(TAG, "Failed to close socket")
            throw CGPException(ex,ERROR_CGP_SOCKET_CLOSE_FAILED)
        }
    }

    /**
     * Writes the whole range and returns 0; on IOException it reports ERROR_CGP_SOCKET_SEND_DATA
     * through cgpEvent and returns -1 instead of throwing.
     */
    override fun writeData(data: ByteArray?, offset: Int, length: Int, reliability: Int): Int {
        try {
            this.socketOutput.write(data!!, offset, length)
            return 0
        } catch (ioEx: IOException) {
            AppLogger.logThrowable(TAG, "Failed to write data to socket", ioEx)
            cgpEvent.onError(CGPException(ioEx, ERROR_CGP_SOCKET_SEND_DATA))
        }
        return -1
    }

    companion object {
        /**
         * Tag shared by every log call in this class.
         */
        private const val TAG = "Shield:CGPCLXMTPSDK"
    }
}
