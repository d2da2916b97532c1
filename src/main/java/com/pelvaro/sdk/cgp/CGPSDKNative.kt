/*
 * Declares the calls into a native CGP layer. There are three connect overloads: one takes
 * configuration strings and ints, one takes a ticket byte array, and one takes a nullable ticket
 * string. It also declares buffer send and receive calls, lifecycle calls and logging, most of
 * which return an Int.
 */
package com.pelvaro.sdk.cgp

interface CGPSDKNative {
    fun connect(clxmtpCLStr: String, clxmtpCLResourceLocationStr: String, clxmtpCLFolderStr: String, clxmtpCorrelationIdStr: String, clxmtpCustomerIdStr: String, clxmtpPreferredZoneStr: String, clxmtpTelemetryStr: String, clxmtpLaunchMode: Int, clxmtpHostType: Int, clxmtpTimeout: Int, clxmtpNetworkTimeout: Int): Int
    fun connect(correlationId: String, endpointPublicKey: String, gatewayConnectionTicket: ByteArray): Int
    /**
     * Every data call takes an array with an offset and a length, and the reliability variants add
     * an Int reliability.
     */
    fun sendWithReliability(data: ByteArray, off: Int, len: Int, reliability: Int): Int
    fun send(data: ByteArray, off: Int, len: Int): Int
    fun recv(data: ByteArray, off: Int, len: Int): Int
    fun recvWithReliability(data: ByteArray, off: Int, len: Int, reliability: Int): Int
    fun suspend()
    fun resume()
    fun closeSocket(): Int
    fun destroySession(): Int
    fun configure(): Int
    fun connect(securityTicket: String?): Int // Take note of null safety !
    fun secureLog(logLevel: Int, message: String?)
}
