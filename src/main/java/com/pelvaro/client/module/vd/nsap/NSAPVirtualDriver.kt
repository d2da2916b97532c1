/*
 * Drives the NSAP virtual channel. Each processCommand call parses one packet header from the
 * virtual stream. For host-to-client data it then reads a JSON payload, and it writes an echo
 * packet back when the header's execution context is positive. Other commands are only logged. The
 * lifecycle overrides only write log lines, the stored context is never read in this class, and a
 * hook lets callers replace the virtual stream.
 */
package com.pelvaro.client.module.vd.nsap

import android.content.Context

import com.pelvaro.client.module.vd.VirtualDriver
import com.pelvaro.client.module.vd.VirtualDriverParameters
import com.pelvaro.client.module.vd.nsap.packet.CtxNsapPacket
import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.TapEventName
import com.pelvaro.util.LogFacade

import java.io.EOFException

class NSAPVirtualDriver :
    VirtualDriver(NSAPVdParam) {
    companion object {
        /**
         * The channel name fills both name slots, and 8192 shl 0 is simply 8192.
         */
        val NSAPVdParam: VirtualDriverParameters = VirtualDriverParameters(
            CtxNSAPConstants.NSAP_VIRTUAL_CHANNEL_NAME, 1, 1, CtxNSAPConstants.NSAP_VIRTUAL_CHANNEL_NAME,
            8192 shl 0, 1, 0
        )
    }

    private var context: Context? = null;

    @Throws(EOFException::class)
    override fun processCommand() {
        // The analytics event is sent on every call before any read, so it fires even when parsing
        // then fails.
        TapAnalytics.sendNamedEvent(TapEventName.FEATURE_INTEGRATION_NSAP)
        try {
            // parse stream header
            val stream = vStream
            val networkStreamPacket = parseNSAPHeaderFromWire(stream)
            when (networkStreamPacket.nsapHeader.command) {
                CtxNSAPConstants.NSAPVD_CMD_H2C_DATA -> processNSAPDataH2C(
                    vStream,
                    networkStreamPacket
                )

                else -> LogFacade.logInfo(
                    CtxNSAPConstants.NSAP_LOGGER_TAG,
                    "NSAP Unknown Command " + networkStreamPacket.nsapHeader.command
                )
            }
        } catch (e: Throwable) {
            // Every failure gets the same message. EOFException and Error are rethrown so the
            // caller sees end of stream or fatal errors, while any other exception is swallowed
            // and the call returns.
            LogFacade.logWarning(CtxNSAPConstants.NSAP_LOGGER_TAG, "No command received")
            if (e is EOFException || e is Error) {
                throw e
            }
        }
    }

    /**
     * Reads the rest of an H2C packet after its header: two readInt2 values for the JSON offset
     * and byte count, then exactly that many bytes. For example, a count of 5 fills jsonData[0..4]
     * in stream order, and a count of 0 gives an empty array with no reads.
     */
    @Throws(EOFException::class)
    fun processNSAPDataH2C(
        vStream: VirtualStream,
        nsapPacket: CtxNsapPacket
    ) {
        LogFacade.logInfo(
            CtxNSAPConstants.NSAP_LOGGER_TAG,
            ("H2C header byteCount="
                    + nsapPacket.nsapHeader.byteCount) + ",execContext="
                    + nsapPacket.nsapHeader.executionContext
        )

        // The offset is only stored; it is not used to skip bytes before the payload.
        nsapPacket.jsonDataOffset = vStream.readInt2()
        nsapPacket.jsonDataByteCount = vStream.readInt2()
        nsapPacket.jsonData = ByteArray(nsapPacket.jsonDataByteCount)
        for (i in 0 until nsapPacket.jsonDataByteCount step 1) {
            nsapPacket.jsonData[i] = vStream.readByte()
        }

        // A zero or negative execution context means nothing is written back.
        if(nsapPacket.nsapHeader.executionContext > 0 ){

            // generating echo packet
            val echoPacket: CtxNsapPacket = constructEchoPacket(nsapPacket)
            // The echo is serialized once and written as a single block from offset 0.
            val echoWireData: ByteArray = parseEchoPacketToWireData(echoPacket)
            vStream.writeBytes(echoWireData, 0, echoWireData.size)

            LogFacade.logDebug(CtxNSAPConstants.NSAP_LOGGER_TAG, "echo packet sent byteCount=${echoWireData.size}")
        }
    }


    /**
     * Stores the context only; no method here reads it.
     */
    fun setContextForNSAPVD(appContext: Context) {
        this.context = appContext
    }

    /**
     * Replaces the inherited stream, so processCommand reads from and writes to the given one.
     */
    fun setMockVirtualStream(virtualStream: VirtualStream) {
        this@NSAPVirtualDriver.vStream = virtualStream
    }

    /**
     * Only logs; no parameters or streams are configured here.
     */
    override fun initialize(profile: Profile?) {
        LogFacade.logInfo(
            CtxNSAPConstants.NSAP_LOGGER_TAG, "NSAPVirtualDriver Initialize: " +
                    "Configuring virtual driver parameters, " +
                    "initializing communication streams, " +
                    "and preparing for data exchange."
        )
    }

    /**
     * Only logs at start; no stream is set up.
     */
    override fun driverStart() {
        LogFacade.logInfo(
            CtxNSAPConstants.NSAP_LOGGER_TAG, "NSAPVirtualDriver starting: " +
                    "Initializing virtual stream, setting up communication protocols, " +
                    "and preparing for JSON data processing."
        )
    }

    /**
     * Only logs at shutdown; no stream or buffer is released.
     */
    override fun driverShutdown() {
        LogFacade.logInfo(
            CtxNSAPConstants.NSAP_LOGGER_TAG, "NSAPVirtualDriver shutdown: " +
                    "Closing virtual stream, releasing JSON data buffers, " +
                    "and finalizing communication protocols."
        )
    }
}
