/*
 * Bridges the SDK interface to a native library: each interface override forwards its arguments to
 * a matching external function and returns that function's result unchanged. The library is loaded
 * when an instance is constructed, so every external function is bound before it can be called.
 * Methods that are not part of the interface pass events and buffers to the stored user or
 * consumer. Received payloads and the open status go to the consumer, while session events, logs
 * and outgoing-data requests go to the user.
 */
package com.pelvaro.sdk.cgp.jni

import com.pelvaro.sdk.cgp.CGPUser
import com.pelvaro.sdk.cgp.DataConsumer

import java.net.SocketException

import org.json.JSONException

class CGPSDKNative(
    private val user: CGPUser, // The user of the SDK
    private val consumer: DataConsumer // The consumer of the user data
) : com.pelvaro.sdk.cgp.CGPSDKNative {
    /**
     * Gives each reliability mode its Int code, for example 2 for CgpTransportReliableBasicFec;
     * the send and receive methods below take a raw Int rather than this enum.
     */
    enum class CgpTransportReliability(val value: Int) {
        CgpTransportReliable(0),
        CgpTransportUnreliable(1),
        CgpTransportReliableBasicFec(2);

    }

    /**
     * Runs on every construction; if the library cannot be loaded, the external calls below fail
     * with UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("cgpclxmtp")
    }

    override fun configure(): Int = CGPConfigure()

    override fun connect(securityTicket: String?): Int = CGPConnect(securityTicket)

    override fun connect(correlationId: String, endpointPublicKey: String, gatewayConnectionTicket: ByteArray): Int =
        CGPConnect(correlationId, endpointPublicKey, gatewayConnectionTicket)

    /**
     * Passes the eleven values in the same order as the external CGPCLXMTPConnect; both sides are
     * positional, so swapping two Int arguments would compile but send wrong values.
     */
    override fun connect(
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
        clxmtpNetworkTimeout: Int
    ): Int = CGPCLXMTPConnect(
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
        clxmtpNetworkTimeout
    )

    override fun closeSocket(): Int = CGPCloseSocket()

    override fun destroySession(): Int = CGPDestroySession()

    override fun resume() {
        CGPResume()
    }

    override fun suspend() {
        CGPSuspend()
    }

    /**
     * Nothing here checks off and len against data, so they must describe a range inside the array
     * before native code uses them.
     */
    override fun recv(data: ByteArray, off: Int, len: Int): Int =
        CGPRecv(data, off, len)

    override fun recvWithReliability(data: ByteArray, off: Int, len: Int, reliability: Int): Int =
        CGPRecvWithreliability(data, off, len, reliability)

    override fun send(data: ByteArray, off: Int, len: Int): Int =
        CGPSend(data, off, len)

    /**
     * The reliability value is passed through as a plain Int, with no check that it is one of the
     * CgpTransportReliability codes.
     */
    override fun sendWithReliability(data: ByteArray, off: Int, len: Int, reliability: Int): Int =
        CGPSendWithReliability(data, off, len, reliability)

    override fun secureLog(logLevel: Int, message: String?) { user.secureLog(logLevel, message) }

    /**
     * The Throws annotations let Java callers see the JSONException and SocketException that the
     * user callbacks may raise.
     */
    @Throws(JSONException::class)
    fun sessionAccept() { user.sessionAccepted() }
    @Throws(SocketException::class)
    fun sessionResumed() { user.sessionResumed() }
    /**
     * Turns the numeric status into a Boolean: 0 reports success, and any other value, such as 5,
     * reports failure.
     */
    fun connectionOpen(openStatus: Int) { consumer.connectionOpenResponse(openStatus==0) }
    fun onVSR(data : ByteArray, clxmtpTime : Long) { user.onVSR(data, clxmtpTime) }
    fun onNullVSR(data : ByteArray) {user.onNullVSR(data)}
    fun onNewStaTicket(securityTicketData : ByteArray) {user.onNewStaTicket(securityTicketData)}
    fun onClose() {user.onClose()}
    fun onEmptyReconnectCookie() {user.onEmptyReconnectCookie()}
    fun onNewReliabilityTimeToLive(timeToLive : Int) {user.onNewReliabilityTimeToLive(timeToLive)}
    /**
     * Always passes the whole array, so an 8-byte array reaches the consumer with offset 0 and
     * length 8.
     */
    fun consumeData (data : ByteArray, reliability: Int) {consumer.consumeData(data, 0, data.size, reliability)}
    fun writeData(data : ByteArray, reliability: Int) : Int {
        return user.writeData (data, 0, data.size, reliability)
    }
    fun recvData() : Int { return user.recvData () }

    /**
     * These are bound by JNI naming to functions in the loaded library, so renaming one or
     * changing its parameter types breaks the binding.
     */
    external fun CGPConfigure(): Int
    external fun CGPConnect(securityTicket: String?): Int
    /**
     * CGPConnect is overloaded, so JNI tells the two native functions apart by their argument
     * signatures.
     */
    external fun CGPConnect(
        correlationId: String,
        endpointPublicKey: String,
        gatewayConnectionTicket: ByteArray?
    ): Int

    external fun CGPCLXMTPConnect(
        clxmtpCLStr: String,
        clmtpCLResourceLocationStr: String,
        clxmtpCLFolderStr: String,
        clxmtpCorrelationIdStr: String,
        clxmtpCustomerIdStr: String,
        clxmtpPreferredZoneStr: String,
        clxmtpTelemetryStr: String,
        clxmtpLaunchMode: Int,
        clxmtpHostType: Int,
        clxmtpTimeout: Int,
        clxmtpNetworkTimeout: Int
    ): Int

    external fun CGPCloseSocket(): Int
    external fun CGPDestroySession(): Int
    external fun CGPResume()

    external fun CGPSuspend()

    external fun CGPRecv(data: ByteArray?, off: Int, len: Int): Int
    external fun CGPRecvWithreliability(data: ByteArray?, off: Int, len: Int, reliability: Int): Int
    external fun CGPSend(data: ByteArray?, off: Int, len: Int): Int
    external fun CGPSendWithReliability(data: ByteArray?, off: Int, len: Int, reliability: Int): Int
}
