package com.pelvaro.sdk.cgp

import java.net.SocketException

import org.json.JSONException

/**
 *
 *
 * This is the primary interface for an CGPSDKNative user. The implementation must
 * be capable of routing data to the appropriate CGPSocket.
 *
 */
interface CGPUser {
    /**
     * reliable (TCP or TLS) is established and ready to receive data.
     */
    @Throws(JSONException::class)
    fun sessionAccepted()

    /**
     * reliable (TCP or TLS) is resumed and ready to receive data.
     */
    @Throws(SocketException::class)
    fun sessionResumed()

    /**
     * Session is closing (the Java CGP core).
     */
    fun sessionClosing() {}

    /**
     * Session is closed (the Java CGP core).
     */
    fun sessionClosed() {}

    /**
     * new reliability time to live from CGP header processing
     *
     * @param timeToLive the reliability time to live duration to use
     */
    fun onNewReliabilityTimeToLive(timeToLive: Int)

    /**
     * called when there is no reconnect cookie data
     */
    fun onEmptyReconnectCookie()

    /**
     * Virtual Socket is closing.
     */
    fun onClose()

    /**
     * New CLXMTP status data
     *
     * @param data       the CLXMTP status data
     * @param clxmtpTime the CLXMTP time value
     */
    fun onVSR(data: ByteArray?, clxmtpTime: Long)

    /**
     * Null VSR data arrived
     *
     * @param data the null VSR data
     */
    fun onNullVSR(data: ByteArray?)

    /**
     * New Sta ticket to be used for Stad Auth
     */
    fun onNewStaTicket(securityTicketData: ByteArray?)

    /**
     * write data from cgpstack to socket
     *
     * @return the write result
     */
    fun writeData(data: ByteArray?, offset: Int, length: Int, reliability: Int): Int

    /**
     * read data from socket to cgpstack
     */
    fun recvData(): Int

    /**
     * Log cgp logs to calling client
     *
     * @param logLevel log level severity
     * @param message  log message to be logged
     */
    fun secureLog(logLevel: Int, message: String?)
}
