/*
 * Runs a native CGP session on top of a lower Socket and gives callers ordinary InputStream and
 * OutputStream views of it. Inbound bytes are read from the lower socket in readFromSocket and
 * handed to cgpSdkNative, which calls CgpDataConsumer.consumeData to queue decoded chunks in
 * pendingData for CgpInputStream to drain. Outbound writes go from CgpOutputStream to
 * cgpSdkNative, whose writeData callback pushes the bytes onto socketOut. The connected flag is
 * shared by both paths: sessionAccepted and sessionResumed set it, reconnects and UDP switches
 * clear it, and writes are queued in pendingWrites while it is false. The constructor,
 * performReconnect and switchToUdpIfReady each bracket socket changes with suspend and resume.
 */
package app.cgp

import android.util.Base64
import com.pelvaro.hdx.client.ClientUtil
import com.pelvaro.hdx.client.capability.QosCapability.QosType
import com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket
import com.pelvaro.hdx.client.shield.ShieldHelper
import com.pelvaro.hdx.client.util.LogThrottled
import com.pelvaro.sdk.cgp.CGPSDKNative
import com.pelvaro.sdk.cgp.CGPUser
import com.pelvaro.sdk.cgp.DataConsumer
import com.pelvaro.util.LogFacade as Logger
import com.pelvaro.client.io.net.ip.udt.UDTInputStream as UdtInputStream
import com.pelvaro.client.io.net.ip.udt.UDTOutputStream as UdtOutputStream
import finish.FinishRequestState
import org.json.JSONException
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException
import java.util.LinkedList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.math.min

/**
 * Constructing the socket blocks the calling thread until the CGP handshake completes or the lower
 * stream ends, unless initiateSocket is false.
 */
class CgpSocket @Throws(IOException::class) constructor(
    lower: Socket,
    reConnector: ConnectionHandler,
    private val cgpContract: ChannelCallback,
    bs: ByteArray?,
    /**
     * Whether to create the native CGP session over the socket and wait for the handshake
     */
    initiateSocket: Boolean = true,
) : CgpSocket2() {
    /**
     * Reads and writes the base class socket field, so swapping lower also changes the socket the
     * base class sees.
     */
    private var lower: Socket?
        get() = socket
        set(value) {
            socket = value
        }
    /**
     * Holds copies of writes made while the session was not connected, in write order;
     * sessionResumed sends and removes them from the front.
     */
    private var pendingWrites = LinkedList<ByteArray>()
    private val logTag = "CGPSDKSocket"
    private val inputStream2 = CgpInputStream()
    private val outputStream2 = CgpOutputStream()
    /**
     * Set by onEmptyReconnectCookie; onClose reads it to decide whether the finish request is also
     * completed.
     */
    private var reconnectCookieEmpty = false
    /**
     * Supplied through setUdpFuture and consumed by switchToUdpIfReady, which clears it once the
     * swap has happened or the future yields null.
     */
    private var switchFuture: CompletableFuture<Socket?>? = null
    private val closedMessage = "Connection closed"

    // Moves the session to the UDP socket once its future has completed
    override fun switchToUdpIfReady() {
        // All three conditions must hold: the future has finished, the session is connected, and
        // no finish has completed. Because isDone is checked first, the get below returns at once
        // instead of blocking the read path.
        if (switchFuture != null && switchFuture!!.isDone && connected.get() &&
            !FinishRequestState.isFinishComplete()
        ) {
            Logger.logVerbose(
                "Network",
                "SwitchToUDP conditions are met:" + switchFuture.toString() + "," + connected + (" " + FinishRequestState.isFinishComplete()),
            )
            try {
                val socket = switchFuture!!.get()
                // A null socket means no UDP path exists, so the future is dropped and the session
                // stays on its current socket.
                if (socket == null) {
                    Logger.logVerbose("Network", "UDP thread has returned null socket")
                    switchFuture = null
                    return
                }

                Logger.logVerbose("Network", "Switching to UDP.....")
                // While connected is false, CgpOutputStream queues writes in pendingWrites;
                // sessionResumed is the callback that sets the flag again and flushes that queue.
                connected.set(false)
                // The lower socket and both streams are swapped only while the native core is
                // suspended, the same bracket performReconnect uses.
                cgpSdkNative.suspend()
                lower = socket
                socketOut = lower!!.getOutputStream()
                socketIn = lower!!.getInputStream()
                cgpSdkNative.resume()
                Logger.logVerbose("Network", "CGP core is Resumed Now")
                switchFuture = null
            } catch (e: ExecutionException) {
                Logger.logVerbose("Network", "exception while switching to UDP")
                // switch to UDP failed.
                reconnectHandler!!.connect()
            } catch (e: InterruptedException) {
                Logger.logVerbose("Network", "exception while switching to UDP")
                // switch to UDP failed.
                reconnectHandler!!.connect()
            } catch (e: IOException) {
                // IOException from opening the new socket's streams is passed on to the caller of
                // the read.
                throw e
            }
        }
    }

    /**
     * Blocks until at least one decoded byte is queued, the lower stream ends, or a failure cannot
     * be retried. A single socket read may yield no data for the stream, so reading repeats until
     * consumeData has raised availableBytes above zero.
     */
    private fun getMoreData() {
        if (channelClosed) {
            Logger.logVerbose("Network", "CGPSDKSocket.getMoreData() channel closed so going back")
            return
        }

        switchToUdpIfReady()
        // Seeded from the field so that a write failure recorded by writeData surfaces on the next
        // read and goes through the same retry decision as a read failure.
        var lastIoException = lastIoException
        while (availableBytes < 1) {
            if (lastIoException != null) {
                // A null handler or a false shouldRetry rethrows the stored error; otherwise the
                // socket is rebuilt and both copies of the error are cleared so it is not retried
                // twice.
                if (reconnectHandler?.shouldRetry(lastIoException) != true) {
                    Logger.logVerbose(
                        "Network",
                        "CGPSDKSocket.getMoreData() We are not supposed to reconnect, throw the last error $lastIoException",
                    )
                    throw lastIoException
                }
                performReconnect(lastIoException)
                lastIoException = null
                this.lastIoException = null
            }
            try {
                // readFromSocket returns false once the lower stream has reached its end
                if (!readFromSocket()) {
                    // At end of stream availableBytes may still be 0, and the read methods turn
                    // that into -1.
                    return
                }
            } catch (ce: IOException) {
                // The error is only recorded here; the next loop iteration decides between
                // reconnecting and throwing.
                lastIoException = ce
                Logger.logError(
                    "Network",
                    "CGPSDKSocket.getMoreData() got exception while reading data $lastIoException",
                )
            }
        }
    }

    /**
     * The native session is closed before the lower socket, and lower is nulled so the same socket
     * is not closed again.
     */
    override fun close() {
        cgpSdkNative.closeSocket()
        lower?.close()
        lower = null
    }

    override fun getInputStream(): InputStream {
        return inputStream2
    }

    override fun getOutputStream(): OutputStream {
        return outputStream2
    }

    override fun getUdpFuture(): CompletableFuture<Socket?>? {
        return switchFuture
    }

    /**
     * Suspends the native core, obtains a replacement socket from reconnectHandler, rewires
     * socketIn and socketOut, resumes, then reads until a session callback sets connected. A null
     * replacement rethrows the original error, which, like any IOException in the block, is caught
     * below so reconnectHandler.connect() runs before it propagates.
     */
    override fun performReconnect(lastIoException: IOException) {
        Logger.logInfo("Network", "CGP core is Suspended")
        cgpSdkNative.suspend()
        try {
            connected.set(false)
            Logger.logInfo("Network", "CGP core is Suspended -> ReconnectSocket START")
            lower = reconnectHandler!!.reconnect(lastIoException)
            Logger.logInfo("Network", "CGP core is Suspended -> ReconnectSocket END")
            if (lower == null) {
                Logger.logError(
                    "Network",
                    "CGP core is Suspended -> lower is NULL, throwing Exception, ex = $lastIoException",
                )
                // Rethrow the exception
                throw lastIoException
            }
            socketOut = lower!!.getOutputStream()
            socketIn = lower!!.getInputStream()
            cgpSdkNative.resume()
            Logger.logInfo("Network", "CGP core is Resumed Now")
            // Wait until the session is resumed
            while (!connected.get()) {
                if (!readFromSocket()) {
                    // Connection closed
                    throw EOFException("Connection closed during reconnect")
                }
            }
        } catch (exe: IOException) {
            Logger.logError(
                "Network",
                "Got IOException while reconnecting.... calling reconnectFailed() $exe",
            )
            reconnectHandler!!.connect()
            throw exe
        }
        // disconnect() is reached only after the session is connected again on the new socket.
        reconnectHandler!!.disconnect()
    }

    /**
     * Reads one buffer from socketIn and feeds it to the native layer, returning false only at end
     * of stream. skRealibaility is a one-element out-parameter filled by the UDT read; when the
     * plain read is used it stays 0.
     */
    override fun readFromSocket(): Boolean {
        val skRealibaility = IntArray(1)
        var len1 = 0
        if ((((lower is UDTSocket) && ClientUtil.isEdtLossyEnabled()) && ClientUtil.isSubchannelReady()
                    )
        ) {
            val inputStream = socketIn as UdtInputStream
            len1 = inputStream.readWithReliability(readBuffer, skRealibaility)
        } else {
            len1 = socketIn!!.read(readBuffer)
        }
        // Only -1 counts as end of stream; a read of zero bytes still reaches the native layer and
        // returns true.
        if (len1 == -1) {
            eofReached = true
            return false
        } else {
            // Pass the received data to the native CGP layer
            synchronized(cgpSdkNative) {
                Logger.logVerbose(
                    "Network",
                    "CGPSDKSocket reliability flag received from udt lib: " + skRealibaility[0],
                )
                if ((ClientUtil.isEdtLossyEnabled() && ClientUtil.isSubchannelReady())) {
                    cgpSdkNative.recvWithReliability(readBuffer, 0, len1, skRealibaility[0])
                } else {
                    cgpSdkNative.recv(readBuffer, 0, len1)
                }
            }
            return true
        }
    }


    /**
     * Replaces any earlier future; passing null cancels a pending switch.
     */
    override fun setUdpFuture(future: CompletableFuture<Socket?>?) {
        switchFuture = future
    }

    /**
     * Returns the live list, not a copy, so additions and removals through it change the queue
     * directly.
     */
    fun getPendingWrites(): LinkedList<ByteArray> {
        return pendingWrites
    }

    inner class CgpDataConsumer : DataConsumer {
        // Buffers the data delivered by the native CGP layer for the input stream
        override fun consumeData(data: ByteArray?, offset: Int, length: Int, reliability: Int) {
            if (inputClosed) return
            Logger.logVerbose(
                "EDTLossy",
                "HDX callback CGPSDKSocket.consumeData() invokd with reliability: $reliability offset: $offset length: $length",
            )
            val buf = ByteArray(length)
            System.arraycopy(data, offset, buf, 0, length)
            val br = ByteReader(buf)
            br.setQosType(QosType.fromInt(reliability))
            pendingData.add(br)
            availableBytes += length
            Logger.logVerbose("EDTLossy", "HDX callback CGPSDKSocket.consumeData() invokd ending")
        }

        override fun connectionOpenResponse(accepted: Boolean) {
            // Stores the accept flag from the native layer in the shared tcpServiceConnected
            // field.
            tcpServiceConnected = accepted
        }
    }

    inner class CgpUserCallbacks : CGPUser {
        override fun onNewStaTicket(securityTicketData: ByteArray?) {
            cgpContract.onMessage(securityTicketData)
        }

        override fun onNewReliabilityTimeToLive(timeToLive: Int) {
            cgpContract.onStatus(timeToLive)
        }

        /**
         * Setting outputClosed makes later writes throw SocketException. If an empty reconnect
         * cookie was reported earlier, the finish is completed here, which also stops
         * switchToUdpIfReady from switching.
         */
        override fun onClose() {
            outputClosed = true
            if (reconnectCookieEmpty) {
                FinishRequestState.setRequested(true)
                FinishRequestState.complete()
            }
        }

        @Throws(JSONException::class)
        override fun sessionAccepted() {
            // Setting connected ends the handshake loop in the constructor and lets sendData send
            // directly.
            connected.set(true)
            val shield = ShieldHelper.instance
            if (shield.isLeaseLaunch) {
                shield.reportLogonSuccess()
            }
        }

        // Sends the writes that were queued while the session was not connected
        @Throws(SocketException::class)
        override fun sessionResumed() {
            // connected is set before the queue is flushed, so each write below takes sendData's
            // direct path instead of being queued again. Entries are removed only after a
            // successful write, so if a write throws, the unsent entries stay queued.
            connected.set(true)
            val writes: LinkedList<ByteArray> = getPendingWrites()
            val iterator = writes.iterator()
            while (iterator.hasNext()) {
                val output = outputStream2
                output.write(iterator.next())
                iterator.remove()
            }
        }

        override fun recvData(): Int {
            return 0
        }

        // Called by the native CGP layer to send data over the lower socket
        override fun writeData(
            data: ByteArray?,
            offset: Int,
            length: Int,
            reliability: Int,
        ): Int {
            try {
                // Unreliable data needs the UDT send that carries a reliability value, so
                // socketOut must be a UDT output stream on this path; all other data goes through
                // a plain stream write.
                if (reliability == QosType.IcaTransportUnreliable.ordinal) {
                    LogThrottled.logDebug(
                        "cgpwriteunrel",
                        "CGPSDKSocket",
                        "callback form cgp to invoke udt send lower: $lower",
                    )

                    val uout = socketOut as UdtOutputStream
                    uout.sendWithReliability(data, offset, length, reliability)
                } else {
                    LogThrottled.logDebug(
                        "cgpwriterel",
                        "CGPSDKSocket",
                        "callback form cgp reliable flow to invoke udt/tcp send lower: $lower",
                    )
                    socketOut!!.write(data, offset, length)
                }
            } catch (e: IOException) {
                // The error is kept for getMoreData to retry or rethrow, and -1 tells the native
                // layer the send failed; success returns 0, not a byte count.
                lastIoException = e
                return -1
            }
            return 0
        }

        override fun onNullVSR(data: ByteArray?) {
        }

        override fun onEmptyReconnectCookie() {
            // Only requests the finish; completion waits for onClose.
            reconnectCookieEmpty = true
            FinishRequestState.setRequested(true)
        }

        override fun onVSR(data: ByteArray?, staleCookieError: Long) {
        }

        override fun secureLog(level: Int, msg: String?) {
        }
    }

    inner class CgpInputStream : InputStream() {
        @Throws(SocketException::class)
        override fun read(b: ByteArray): Int {
            Logger.logVerbose("Network", "CGPInputStream.read() single param")
            return read(b, 0, b.size)
        }

        @Throws(SocketException::class)
        override fun read(): Int {
            Logger.logVerbose("Network", "CGPInputStream.read() called")
            if (inputClosed) {
                throw SocketException(closedMessage)
            }

            getMoreData()
            val dataSize = availableBytes
            Logger.logVerbose("Network", "CGPInputStream.read() dataSize:$dataSize")
            if (dataSize == 0) {
                return -1
            }
            val data = ByteArray(1)
            read(data, 0, 1)
            // Masking keeps byte 0xFF as 255 so it cannot be confused with the -1 end-of-stream
            // value.
            return data[0].toInt() and 0xFF
        }

        @Throws(SocketException::class)
        override fun skip(n: Long): Long {
            if (inputClosed) {
                throw SocketException(closedMessage)
            }

            if (eofReached) {
                return 0
            }

            getMoreData()
            val size = min(n.toInt(), availableBytes)
            val iterator = pendingData.listIterator()

            var toSkip = size
            while (iterator.hasNext() && toSkip > 0) {
                val br = iterator.next()
                val toSkipStep = min(toSkip.toDouble(), br.remaining.toDouble()).toInt()
                if (toSkipStep == br.remaining) {
                    // A fully consumed chunk is removed from the list first; the local reference
                    // still lets skip run on it.
                    iterator.remove()
                }
                br.skip(toSkipStep)

                toSkip -= toSkipStep
                availableBytes -= toSkipStep
            }

            // Reached only if availableBytes claims more bytes than pendingData holds.
            if (toSkip > 0) {
                throw IllegalStateException("Less data available than expected")
            }

            return size.toLong()
        }

        @Throws(SocketException::class)
        override fun read(
            b: ByteArray,
            off: Int,
            len: Int,
        ): Int {
            if (inputClosed) {
                throw SocketException(closedMessage)
            }

            if (eofReached) {
                Logger.logVerbose("Network", "CGPInputStream.read() eofReached=true")
                return -1
            }

            getMoreData()
            val dataSize = availableBytes
            if (dataSize == 0) {
                return -1
            }
            val size = min(len.toDouble(), dataSize.toDouble()).toInt()
            val iterator = pendingData.listIterator()

            var off2 = off
            var toRead = size
            while (iterator.hasNext() && toRead > 0) {
                val br = iterator.next()
                val toReadStep = min(toRead.toDouble(), br.remaining.toDouble()).toInt()
                if (toReadStep == br.remaining) {
                    iterator.remove()
                }
                br.readInto(b, off2, toReadStep)

                off2 += toReadStep
                toRead -= toReadStep
                availableBytes -= toReadStep
            }

            if (toRead > 0) {
                throw IllegalStateException("Less data available than expected")
            }

            return size
        }

        override fun close() {
            Logger.logVerbose("Network", "CGPInputStream.close()")
            inputClosed = true
            // Dropping pendingData is why consumeData checks inputClosed first; every read method
            // then throws SocketException.
            pendingData = null
        }

        override fun mark(readlimit: Int) {
        }

        override fun reset() {
        }

        override fun markSupported(): Boolean {
            return false
        }

        /**
         * Unlike most streams, this can block on the lower socket, since getMoreData waits for at
         * least one byte or end of stream.
         */
        @Throws(SocketException::class)
        override fun available(): Int {
            Logger.logVerbose("Network", "CGPInputStream.available()")
            if (inputClosed) {
                throw SocketException(closedMessage)
            }
            Logger.logVerbose("Network", "CGPInputStream.available() eof:$eofReached")
            if (eofReached) {
                return 0
            }

            getMoreData()
            val dataSize = availableBytes
            Logger.logVerbose("Network", "CGPInputStream.available() dataSize:$dataSize")
            return dataSize
        }

        @Throws(SocketException::class)
        fun readWithQos(
            buffer: ByteArray,
            off: Int,
            len: Int,
            qosType: Array<QosType>,
        ): Int {
            if (inputClosed) {
                throw SocketException(closedMessage)
            }

            if (eofReached) {
                Logger.logVerbose("Network", "CGPInputStream.read() eofReached=true")
                return -1
            }

            getMoreData()
            val dataSize = availableBytes
            if (dataSize == 0) {
                return -1
            }
            val size = min(len.toDouble(), dataSize.toDouble()).toInt()
            val iterator = pendingData.listIterator()

            var off2 = off
            var toRead = size
            while (iterator.hasNext() && toRead > 0) {
                val br = iterator.next()
                val toReadStep = min(toRead.toDouble(), br.remaining.toDouble()).toInt()
                if (toReadStep == br.remaining) {
                    iterator.remove()
                }
                var reliability = QosType.IcaTransportReliable
                if (ClientUtil.isEdtLossyEnabled()) {
                    reliability = br.readQosType(buffer, off2, toReadStep)
                } else {
                    br.readInto(buffer, off2, toReadStep)
                }
                qosType[0] = reliability
                LogThrottled.logDebug(
                    logTag + ":read",
                    logTag,
                    "CGPSDKSocket.read() reliability: " + qosType[0],
                    100000,
                )

                off2 += toReadStep
                toRead -= toReadStep
                availableBytes -= toReadStep
            }

            if (toRead > 0) {
                throw IllegalStateException("Less data available than expected")
            }

            return size
        }
    }

    inner class CgpOutputStream : OutputStream() {
        @Throws(SocketException::class)
        override fun write(b: ByteArray) {
            write(b, 0, b.size)
        }

        @Throws(SocketException::class)
        override fun write(b: ByteArray, off: Int, len: Int) {
            // outputClosed comes from the native onClose callback and channelClosed from close();
            // either one stops all writes.
            if (outputClosed || channelClosed) {
                throw SocketException(closedMessage)
            }
            sendData(b, off, len)
        }

        @Throws(SocketException::class)
        override fun write(b: Int) {
            if (outputClosed || channelClosed) {
                throw SocketException(closedMessage)
            }
            val buf = ByteArray(1)
            // Only the low 8 bits of b are sent, as the OutputStream contract requires.
            buf[0] = b.toByte()
            sendData(buf, 0, 1)
        }

        override fun close() {
            Logger.logVerbose("Network", "CGPOutputStream.close()")
            // Closing output also sets channelClosed, which makes getMoreData return at once, so
            // reads stop pulling from the socket.
            if (!channelClosed) {
                this@CgpSocket.channelClosed = true
            }
        }

        /**
         * Each write reaches the native layer or pendingWrites immediately, so there is nothing to
         * flush here.
         */
        override fun flush() {
        }

        @Throws(SocketException::class)
        fun writeWithReliability(
            b: ByteArray,
            off: Int,
            len: Int,
            reliability: QosType,
        ) {
            if (outputClosed || channelClosed) {
                throw SocketException(closedMessage)
            }

            // Unlike plain writes, data sent this way while disconnected is logged and dropped,
            // not queued.
            sendWithReliability(b, off, len, reliability)
        }

        // Sends directly while connected, otherwise queues a copy until the session resumes
        private fun sendData(data: ByteArray, off: Int, len: Int) {
            // Sending directly and queuing are chosen by connected alone. The queued copy lets the
            // caller reuse its buffer after write returns.
            if (connected.get()) {
                synchronized(cgpSdkNative) {
                    cgpSdkNative.send(data, off, len)
                }
            } else {
                val buff = ByteArray(len)
                System.arraycopy(data, off, buff, 0, len)
                getPendingWrites().add(buff)
            }
        }

        private fun sendWithReliability(
            b: ByteArray,
            off: Int,
            len: Int,
            reliability: QosType,
        ) {
            if (connected.get()) {
                synchronized(cgpSdkNative) {
                    LogThrottled.logDebug(
                        "nativesendstart",
                        "Network",
                        "cgpsdknative " + "CGPSDKSocket.nativeSendWithReliability() with reliability: $reliability",
                    )

                    cgpSdkNative.sendWithReliability(b, off, len, reliability.ordinal)
                    LogThrottled.logDebug(
                        "nativesendend",
                        "Network",
                        "cgpsdknative " + "CGPSDKSocket.nativeSendWithReliability() end",
                    )
                }
            } else {
                Logger.logError(
                    "Network",
                    "errorstate " + "cgpsdknative " + "CGPSDKSocket.nativeSendWithReliability() connected is false",
                )
            }
        }
    }

    /**
     * Assigned only in init when initiateSocket is true; each use of it requires that assignment.
     */
    private lateinit var cgpSdkNative: CGPSDKNative

    /**
     * Runs after all property initializers declared above it, so pendingWrites and both stream
     * objects already exist when the handshake loop triggers native callbacks.
     */
    init {
        // save a reference for the lower level explicitly
        this.lower = lower
        // reconnectHandler must be set before any read, because getMoreData and performReconnect
        // use it after the first IOException.
        this.reconnectHandler = reConnector
        socketIn = lower.getInputStream()
        socketOut = lower.getOutputStream()

        if (initiateSocket) {
            cgpSdkNative = com.pelvaro.sdk.cgp.jni.CGPSDKNative(CgpUserCallbacks(), CgpDataConsumer())
            cgpSdkNative.configure()
            val shield = ShieldHelper.instance
            if (shield.isLeaseLaunch) {
                val ticket = shield.gatewayConnectionTicket
                var byteArray: ByteArray? = null
                if (!ClientUtil.isNullOrEmpty(ticket)) {
                    // An empty or missing ticket leaves byteArray null, so connect receives an
                    // empty array instead.
                    byteArray = Base64.decode(ticket, Base64.DEFAULT)
                }
                cgpSdkNative.connect(shield.transactionId, shield.endpointPublicKey, byteArray ?: ByteArray(0))
            } else {
                // bs is passed as UTF-8 text, or null when absent.
                cgpSdkNative.connect(if (bs == null) null else bs.toString(Charsets.UTF_8))
            }

            // Wait until the session is accepted
            while (!connected.get()) {
                if (!readFromSocket()) {
                    // Connection closed during the handshake
                    throw EOFException("Connection closed during handshake")
                }
            }
        }
    }
}
