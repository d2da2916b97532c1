/*
 * Measures thinwire round-trip time. A server INIT element sets the ping period, and a
 * single-thread scheduler then calls sendPingRequest once per period. The server's reply comes in
 * through receiveTwRttData and reaches processPingResponse, which sends the measured time back as
 * a result command. Sequence counters and the rttInProcess flag normally keep one ping
 * outstanding. A stale reply is dropped unless it took over 30 seconds, in which case all counters
 * are reset and the timer restarts. Timer setup and teardown are synchronized, but the ping state
 * is touched from both the scheduler thread and the receiving thread.
 */
package com.pelvaro.client.module.vd.thinwire.two

import com.pelvaro.client.module.vd.thinwire.common.TwConstants
import com.pelvaro.client.module.wd.WinstationDriver
import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.util.Log

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ThinwireRtt(private val wd: WinstationDriver) {

    /**
     * Holds the current ping period in milliseconds, with 0 meaning no timer runs. initiate
     * compares against it to skip a restart with an unchanged period.
     */
    private var periodicTimeMs: Int = 0
    private var reqTime: Long = 0
    private var recvSeqNo: Int = 0
    /**
     * Holds the sequence number the next ping will carry, so right after a send it is one above
     * the number just sent.
     */
    private var sendSeqNo: Int = 0
    private var rttResultTime: Int = 0
    /**
     * Holds the sequence number most recently sent in a ping or reported in a result.
     */
    private var rttSeqNo: Int = 0
    /**
     * Counts timer ticks skipped while a ping was outstanding; it is reset on every new send.
     */
    private var ignoreCount: Int = 0
    private var scheduledFuture: ScheduledFuture<*>? = null
    private var scheduler: ScheduledExecutorService? = null

    /**
     * Set when a ping is sent and cleared when its matching reply arrives, on a reset, or after
     * three skipped ticks.
     */
    private val rttInProcess: AtomicBoolean = AtomicBoolean(false)

    companion object {
        const val TAG = "ThinwireRtt"
        const val MAX_RTT_VALUE_MS: Int = 30000
        const val CTXTW_EL_TYPE_RTT_INIT: Int = 0x0001
        const val CTXTW_EL_TYPE_RTT_REQUEST: Int = 0x0002
        const val CTXTW_EL_TYPE_RTT_RESPONSE: Int = 0x0003
        const val CTXTW_EL_TYPE_RTT_RESULT: Int = 0x0004
        const val CTXP_ELEMENT_HEADER_LENGTH: Int = 8
        const val CTXP_ELEMENT_ARRAY_HEADER_LENGTH: Int = 4
    }

    /**
     * Builds a new scheduler on each call without shutting down an old one, so both callers run
     * cancelTimer first. Because the initial delay equals the period, the first ping fires one
     * period after the start. With a fixed delay, ticks never overlap.
     */
    @Synchronized
    private fun setTimer(periodTimeMs: Int) {

        periodicTimeMs = periodTimeMs

        // Create a new scheduler
        val localScheduler = Executors.newSingleThreadScheduledExecutor()
        scheduler = localScheduler

        // Schedule the task
        scheduledFuture = localScheduler?.scheduleWithFixedDelay(
            { sendPingRequest() },
            periodicTimeMs.toLong(),
            periodicTimeMs.toLong(),
            TimeUnit.MILLISECONDS
        )

        Log.d(TAG, "TWRTT Timer set for $periodicTimeMs ms.")
    }

    /**
     * Interrupts any running tick and zeroes the period, so a later initiate with the previous
     * value starts the timer again.
     */
    @Synchronized
    fun cancelTimer() {
        scheduledFuture?.cancel(true)
        scheduler?.shutdownNow()
        scheduledFuture = null
        scheduler = null
        periodicTimeMs = 0
        Log.d(TAG, "Periodic TWRTT timer cleaned")
    }

    /**
     * A value equal to the current period does nothing. Any other value stops the timer and starts
     * a new one only if it is positive. For example, a period of 500 followed by 0 leaves no timer
     * running.
     */
    @Synchronized
    fun initiate(timeMS: Int) {
        if (timeMS == periodicTimeMs)
            return
        cancelTimer()
        if (timeMS > 0) {
            setTimer(timeMS)

        }
    }

    /**
     * A reply matches only when it carries the last number sent. For example, after ping 5
     * sendSeqNo is 6, so reply 5 gives 6-5=1 and the RTT is reported. A reply of 3 gives 3, so it
     * is ignored unless its elapsed time exceeds 30000 ms.
     */
    fun processPingResponse(seqNo: Int) {

        // This is measured from the latest ping, even when the reply belongs to an older one.
        rttResultTime = (System.currentTimeMillis() - reqTime).toInt()
        recvSeqNo = seqNo

        Log.d(TAG, "Send SeqNo: $sendSeqNo, Recv SeqNo: $seqNo, RTT Result: $rttResultTime")
        if (sendSeqNo - recvSeqNo == 1) {
            rttSeqNo = recvSeqNo
            // 0x21: RTT result command
            sendTwRttData(0x21.toByte(), rttSeqNo, rttResultTime)
            rttInProcess.set(false)
        } else if (rttResultTime > MAX_RTT_VALUE_MS) {
            Log.traceInfo(
                TAG,
                "Thinwire",
                "Unexpected RTT time $rttResultTime, SendNo: $sendSeqNo, RecvNo: $recvSeqNo. Resetting all RTT state.",
            )

            sendSeqNo = 0
            recvSeqNo = 0
            rttInProcess.set(false)
            if (periodicTimeMs > 0) {
                // stop the running timer before scheduling a fresh one
                val period = periodicTimeMs
                cancelTimer()
                setTimer(period)
            }
        }
    }

    /**
     * Returns false for an unrecognised command or a malformed element array, and true once every
     * element has been consumed.
     */
    fun receiveTwRttData(cmdType: Byte, input: TwTwoWireStream): Boolean {
        var recordInterval: Int

        // These two command values carry a sequence number and are then parsed like the
        // element-only command below.
        if (cmdType == (-53).toByte() || cmdType == (-54).toByte()) {
            // ping commands carry a sequence number ahead of the element array
            val seqNo = input.readUInt2()
            Log.d(
                TAG,
                "TWRTT command: ${TwConstants.CMD.cmdString(cmdType.toInt())}, SeqNo: $seqNo",
            )

            processPingResponse(seqNo)
        } else if (cmdType != (-55).toByte()) {
            return false
        }

        // Process TW Element
        val elemHdrLen = input.readUInt2()
        val elemArraySize = input.readUInt2()
        // The array header length must equal 4; otherwise parsing stops before any element is
        // read.
        if (elemHdrLen != CTXP_ELEMENT_ARRAY_HEADER_LENGTH) {
            Log.traceWarning(TAG, "Thinwire", "TWRTT element offset invalid: $elemHdrLen")
            return false
        }
        for (i in 0 until elemArraySize) {
            var remainingElemSize = input.readInt4()
            val elemType = input.readInt4()
            // The element size includes its own 8-byte header. For example, a size of 12 leaves 4
            // data bytes, while a size below 8 aborts parsing.
            remainingElemSize -= CTXP_ELEMENT_HEADER_LENGTH // account for Element header.
            if (remainingElemSize < 0) {
                Log.traceWarning(TAG, "Thinwire", "TWRTT element data size invalid: $remainingElemSize")
                return false
            }

            when (elemType) {
                CTXTW_EL_TYPE_RTT_INIT -> {
                    recordInterval = input.readUInt2()
                    Log.traceInfo(
                        TAG,
                        "Thinwire",
                        "Received TWRTT INIT element from server, RTT Frequency: $recordInterval ms",
                    )

                    initiate(recordInterval)
                    // The 2-byte interval has already been read. With 4 data bytes, the remaining
                    // 2 are skipped so the next element starts aligned.
                    input.skipBytes(remainingElemSize - 2)
                }

                CTXTW_EL_TYPE_RTT_REQUEST -> {
                    // We don't support yet
                    input.skipBytes(remainingElemSize)
                }

                CTXTW_EL_TYPE_RTT_RESULT, CTXTW_EL_TYPE_RTT_RESPONSE -> {
                    input.skipBytes(remainingElemSize)
                }

                else -> {
                    Log.traceWarning(TAG, "Thinwire", "Unknown TWRTT element type: $elemType")
                    input.skipBytes(remainingElemSize)
                }
            }
        }
        return true
    }

    /**
     * Runs on the scheduler thread. If a reply is lost with a 1000 ms period, the tick at 1 s
     * sends and the ticks at 2 s and 3 s are skipped. The tick at 4 s is the third skip and clears
     * the flag, so the tick at 5 s sends a fresh ping.
     */
    fun sendPingRequest() {

        if (!rttInProcess.get()) {
            reqTime = System.currentTimeMillis()
            rttSeqNo = sendSeqNo
            sendSeqNo++
            ignoreCount = 0

            // Sending time-stamp as 0 for TW2_C2S_RTT_PING_REQUEST command
            sendTwRttData(0x20.toByte(), rttSeqNo, 0)
            rttInProcess.set(true)
            Log.d(TAG, "Sent TW2_C2S_RTT_PING_REQUEST SeqNo: $rttSeqNo")
        } else {
            Log.d(TAG, "RTT Measurement In Progress, Ignoring the timer")
            if (++ignoreCount == 3) {
                ignoreCount = 0
                rttInProcess.set(false)
                Log.d(TAG, "RTT Measurement packet probably not processed. Resetting in-process state to allow new measurements.")
            }
        }
    }

    /**
     * Writes a little-endian packet with these parts in order: marker byte 58, the value 17, the
     * command byte, the sequence number, the value 4, the INIT element constant, the value 10, the
     * element type, and then rttTime.
     */
    fun sendTwRttData(cmdType: Byte, seqNo: Int, rttTime: Int) {
        val outputStream = ByteArrayOutputStream()
        // add magic
        outputStream.write(58)
        // add channel size
        val channelSizeInBytes = 17
        LittleEndianUtils.writeInt32(outputStream, channelSizeInBytes)

        // Each command maps to an element type equal to a constant above: 0x20 to REQUEST (2),
        // 0x21 to RESULT (4), and 0x22 to RESPONSE (3).
        val elementRttType = when (cmdType) {
            0x20.toByte() -> {
                outputStream.write(0x20)
                2
            }
            0x21.toByte() -> {
                outputStream.write(0x21)
                4
            }
            0x22.toByte() -> {
                outputStream.write(0x22)
                3
            }
            else -> {
                Log.traceWarning(TAG, "Thinwire", "Invalid TWRTT command type: $cmdType")
                // It returns before anything reaches the driver, so the partly built buffer is
                // discarded.
                return
            }
        }
        LittleEndianUtils.writeInt32(outputStream, seqNo)
        val elemArrayCount = 4
        LittleEndianUtils.writeInt32(outputStream, elemArrayCount)
        val twRttElemType = CTXTW_EL_TYPE_RTT_INIT
        LittleEndianUtils.writeInt32(outputStream, twRttElemType)
        val elemHdrLen = 10
        LittleEndianUtils.writeInt16(outputStream, elemHdrLen)
        LittleEndianUtils.writeInt16(outputStream, elementRttType)
        LittleEndianUtils.writeInt32(outputStream, rttTime)

        val data = outputStream.toByteArray()
        wd.writeCachePacket(data)

        Log.d(
            TAG,
            "Sent TWRTT data with Command: $cmdType, ElementType: $elementRttType, SeqNo: $seqNo " +
                if (rttTime > 0) { ", Value: $rttTime" } else ""
        )
    }
}
