/*
 * Implements a virtual channel driver that negotiates EUEM capabilities with the server, applies
 * the settings it pushes, and reports round-trip timings and session startup metrics upstream.
 * processCommand reads a command header and payload from vStream and dispatches on the command id:
 * a bind request is answered with a bind response plus connection info, a bind commit registers
 * the session and sends startup info, settings start the round-trip timer and metrics coroutine,
 * and an abort idles one timer slot. A Handler runnable periodically sends round-trip start
 * packets and stamps their send time in a 256-slot table indexed by sequence id; sendFrameMetric
 * later reads that slot, computes the elapsed time and marks it idle. State is shared through
 * EuemInfo and EuemVcConstants, so order matters: settings must arrive before the scheduler reads
 * the round-trip period, and initialize and setStack must run before startup info is prepared.
 */
package com.pelvaro.client.module.vd.euem

import android.content.Context
import android.os.Handler
import com.pelvaro.client.module.vd.VirtualDriver
import com.pelvaro.client.module.vd.VirtualDriverParameters
import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.client.module.wd.WinstationDriver
import com.pelvaro.hdx.client.DeviceId
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.session.SessionStack
import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.TapEventName
import com.pelvaro.util.LogFacade
import com.pelvaro.util.MetricsUtilityHelper
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * This class is used to implement the interface with the EUEM monitoring library and manage
 * the encoding of EUEM metrics obtained from EUEM in a packet so as to be sent upstream in a format
 * recognized on the xa/xd server. The header size and structure of header for this is also fixed
 */
class EuemVirtualDriver : VirtualDriver(EUEM_VD_PARAMETERS) {
    val TAG: String = EuemVirtualDriver::class.java.simpleName
    /**
     * Size of the bind-response body header that follows the command header: a 2-byte field, a
     * 1-byte capability count and a pad byte.
     */
    private var CapHeaderSize = 4
    /**
     * Milliseconds between runnable runs; stays 0 until startScheduler derives it from the
     * round-trip period.
     */
    private var delay: Long = 0
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the driver, so the
     * runnable executes on that thread.
     */
    private var handler: Handler = Handler()
    private var mContext: Context? = null
    /**
     * Send time in epoch milliseconds for each round-trip sequence id (id and 0xFF), or
     * ROUNDTRIP_IDLE once the slot's result has been reported or aborted.
     */
    internal var roundTripStartTimer: Array<Long> = Array(256) { 0L }
    /**
     * Id for the next round-trip start packet; every send wraps it back into 0..255.
     */
    var nextRoundTripSequence: Int = 0
    /**
     * The activity-based path sends a new start packet only while this is true and clears it as it
     * sends, so at most one such packet is outstanding.
     */
    var roundTripAckreceived = AtomicBoolean(true)
    /**
     * Passed to sendRTStartOnActivity; false makes it resend the cached packet under the previous
     * sequence id instead of building a new one.
     */
    var roundTripAcksuccess = AtomicBoolean(true)
    private var ROUNDTRIP_IDLE: Long = 0xFFFFFFFFL
    private var wd: WinstationDriver? = null

    //To Cache the round trip start packet
    private var cachedPacket: ByteArray = ByteArray(5)
    /**
     * Only ever raised: with a server period of 30 it stays 60, and with 120 it becomes 120.
     */
    var defaultPollingTimeInSec = 60

    /**
     * Handle of the single metrics coroutine, checked so that repeated settings commands do not
     * launch duplicates.
     */
    private var job: Job? = null
    /**
     * Cancelled in driverShutdown; coroutines launched on a cancelled scope are cancelled at once,
     * so collection does not restart after shutdown.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    /**
     * In activity mode (round trip when idle off) it sends only after the previous activity packet
     * was acknowledged; in idle mode it sends a plain start packet on every run. Either way it
     * reposts itself, so it repeats every delay ms until driverShutdown removes it.
     */
    val runnable: Runnable = object : Runnable {
        override fun run() {
            if (!EuemInfo.getRoundTripWhenIdle()) {
                if (roundTripAckreceived.get()) {
                    roundTripAckreceived.set(false)
                    sendRTStartOnActivity(roundTripAcksuccess.get())
                }
            } else {
                sendRTstart()
            }
            handler.postDelayed(this, delay)
        }
    }

    /**
     * Logs failures from the metrics coroutine so they end that coroutine without propagating
     * further.
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        LogFacade.logger.logError(TAG, "Exception in metrics collection: $throwable")
    }


    /**
     * Thrown by sendConnectionInfoPacket; processCommand catches it like any non-EOF exception, so
     * the current command just stops.
     */
    class EuemException(message: String) : RuntimeException(message)


    /**
     * START EUEM: This function will be called by the monitoring driver and not likely overridden by
     * child classes to start EUEM metrics capture
     */
    fun startMetricsCollect(vStream: VirtualStream) {
        /**
         * Collection runs only when the server has set a positive update period; a period of 0
         * leaves it off.
         */
        if (EuemInfo.getClientMetricsUpdatePeriodInSecs() > 0) {
            //Setting the default polling time to the maximum of given polling time
            defaultPollingTimeInSec = Math.max(EuemInfo.getClientMetricsUpdatePeriodInSecs(), defaultPollingTimeInSec)
            if (job?.isActive == true) {
                LogFacade.logger.logInfo(TAG, "Metrics collection job is already active. Skipping initialization to avoid duplicate jobs.")
                return
            }

            job = scope.launch(coroutineExceptionHandler) {
                collectEndpointMetrics(this, vStream)
            }
        }
    }

    /**
     * Reads an incoming byte array to decode and process the bind request
     */
    private fun receiveBindRequestAndResponse(buffer: ByteArray, sendResponse: Boolean) {
        // Collects one response entry per type-1 capability while cnt counts them; used only when
        // sendResponse is true.
        val outbytes  = ByteArrayOutputStream()
        var position = 0
        var cnt = 0

        LogFacade.logger.logVerbose(TAG, "receiveBindRequestAndResponse $sendResponse byte array is ${buffer.size}")
        // The payload must hold at least the two leading 16-bit fields, the server version and the
        // capability count.
        if (buffer.size < 4) {
            LogFacade.logger.logError(TAG, "receiveBindRequestAndResponse: buffer too short (${buffer.size})")
            return
        }
        val xaVersion = LittleEndianUtils.readUInt16At(buffer, position)
        val numCapSets = LittleEndianUtils.readUInt16At(buffer, position + 2)
        position += 4

        // Each capability starts with a 2-byte length and a 2-byte type; the loop stops early once
        // fewer than 4 bytes remain, so a truncated buffer yields fewer entries rather than an
        // exception.
        for (i in 0 until numCapSets) {
            if (position + 4 > buffer.size) {
                break
            }
            val capLength = LittleEndianUtils.readUInt16At(buffer, position)
            val capType = LittleEndianUtils.readInt16At(buffer, position + 2)
            position += 4

            // Only type 1 is parsed; its first body byte is the version the server offers.
            if (capType.toInt() == 1) {
                if (position >= buffer.size) {
                    break
                }
                val euemCapVer = LittleEndianUtils.readUInt8At(buffer, position)
                position++

                if (sendResponse) {
                    // The response entry echoes the length and type, adds a zero pad byte, then
                    // the negotiated version, 5 bytes in total.
                    cnt += 1
                    LittleEndianUtils.writeInt16(outbytes,capLength)
                    outbytes.write(capType.toInt())
                    outbytes.write(0)
                    // Negotiates down to what this client supports: an offer of 5 becomes 4 with
                    // the metrics feature enabled and 3 without it, while an offer of 2 stays 2.
                    val version = if (EuemInfo.isEuemMetricsFeatureEnabled) min(euemCapVer, 4) else min(euemCapVer, 3)
                    outbytes.write(version)
                    EuemInfo.setVersionClientEuem(version)
                }
            }
        }
        // A bind request is answered with the bind response followed by connection info; a bind
        // commit takes the else branch.
        if (sendResponse) {
            LogFacade.logger.logVerbose(TAG, "receiveBindResponsePacket done")
            val outArray: ByteArray = outbytes.toByteArray()
            sendBindResponsePacket(cnt, outArray)
            sendConnectionInfoPacket()
        } else {
            LogFacade.logger.logVerbose(TAG, "bind-commit done")
            // Registers this driver under its session id so other components can reach it.
            CtxEuemMonitorClientRepository.addToClientRepository(this.sessionInfo.sessionId.toString(), CtxEuemSessionInfo(this.sessionInfo.sessionId.toString(), this))
            // bindComplete is shared state, so the startup info packet is sent only for the first
            // committed bind.
            if(!EuemVcConstants.bindComplete) {
                EuemVcConstants.bindComplete = true
                prepareAndSendStartupInfoPacket()
            }
            // A pending auto-reconnect is reported under a lock on EuemInfo: the count is
            // incremented and sent with type 2, then sendAuto_Reconnect_Packet resets it to 0, so
            // a count of 0 goes out as 1.
            if(CtxEuemMonitorClientRepository.isAcrCalled.get()) {
                synchronized(EuemInfo::class.java) {
                    sendAuto_Reconnect_Packet(++EuemInfo.AUTO_RECONNECT_COUNT, 2)
                    CtxEuemMonitorClientRepository.isAcrCalled.set(false)
                }
            }
        }
    }

    private fun receiveEuemSettings(cmdBuffer: ByteArray) {
        // Settings payload: an ignored 16-bit field, a 16-bit count, then entries of two 16-bit
        // fields followed by a value; the second field selects the setting.
        var index1 = 0
        var roundTripPeriod: Int
        if (cmdBuffer.size < 4) {
            LogFacade.logger.logError(TAG, "receiveEuemSettings: buffer too short (${cmdBuffer.size})")
            return
        }
        LittleEndianUtils.readUInt16At(cmdBuffer, index1)
        val numSettings = LittleEndianUtils.readUInt16At(cmdBuffer, index1 + 2)
        index1 += 4

        for (i in 0 until numSettings) {
            if (index1 + 4 > cmdBuffer.size) {
                break
            }
            val settingType = LittleEndianUtils.readUInt16At(cmdBuffer, index1)
            val settingVal = LittleEndianUtils.readUInt16At(cmdBuffer, index1 + 2)
            index1 = index1 + 4

            // Value size per setting: ids 0 and 2 take 2 bytes, 1 and 3 take 1 byte, and unknown
            // ids take none, so they consume only the 4-byte entry header.
            val valueLength = when (settingVal) {
                0, 2 -> 2
                1, 3 -> 1
                else -> 0
            }
            // Stops parsing when the value would run past the buffer; settings read so far are
            // still applied below.
            if (index1 + valueLength > cmdBuffer.size) {
                break
            }

            when (settingVal) {
                0 -> {
                    // Period in seconds; startScheduler multiplies it by 1000 to get the handler
                    // delay.
                    roundTripPeriod = LittleEndianUtils.readUInt16At(cmdBuffer, index1)
                    index1 += 2
                    EuemInfo.setRoundTripPeriodTime(roundTripPeriod)
                }
                1 -> {
                    val roundTripWhnIdle = LittleEndianUtils.readUInt8At(cmdBuffer, index1)
                    EuemInfo.setRoundTripWhenIdle(roundTripWhnIdle != 0)
                    index1++
                }
                2 -> {
                    EuemInfo.setClientMetricsUpdatePeriodInSecs(LittleEndianUtils.readUInt16At(cmdBuffer, index1))
                    index1 += 2
                }
                3 -> {
                    val ipGeoISP = LittleEndianUtils.readUInt8At(cmdBuffer, index1)
                    EuemInfo.setIpGeoIspEnabled(ipGeoISP >= 0)
                    index1++
                }
            }
        }

        // Once settings are stored, round-trip scheduling and metrics collection start; startup
        // metrics go out only with the metrics feature enabled and a positive update period.
        startScheduler()
        startMetricsCollect(vStream)
        if(EuemInfo.isEuemMetricsFeatureEnabled) {
            if(EuemInfo.getClientMetricsUpdatePeriodInSecs() > 0 )
            sendSessionStartupMetrics(vStream)
        }
    }

    /**
     * create and send a bind reponse for all the wire capabilities supported
     */
    private fun sendBindResponsePacket(numCaps: Int, capsArray: ByteArray) {
        // Total length counts the caps, the 4-byte command header and the body header: one 5-byte
        // capability entry gives 5 + 4 + 4 = 13.
        val packetLen = capsArray.size + 4 + CapHeaderSize

        val bytesToSend:  ByteArrayOutputStream = ByteArrayOutputStream()

        // Build the EUEM VD header structure and serialize into bytes
        EuemVdCommandHeader.serialize(bytesToSend,packetLen,1)
        // Append the packet data content
        LittleEndianUtils.writeInt16(bytesToSend,CapHeaderSize + 4)
        bytesToSend.write(numCaps )
        bytesToSend.write( 0x00)
        bytesToSend.write(capsArray, 0, capsArray.size)
        val outArray: ByteArray = bytesToSend.toByteArray()
        vStream.writeBytes(outArray,0, outArray.size)
        // Flushes so the bind response is on the wire before the connection info packet that
        // follows.
        vStream.flush()

        LogFacade.logger.logVerbose(TAG, "sendBindResponsePacket done")

    }

    private fun sendConnectionInfoPacket() {
        // Without a client name the packet is not built; the exception ends handling of the
        // current bind request.
        if (DeviceId.getInstance().clientName == null) {
            throw EuemException("client name in send in packetinfo  null")
        }

        var address = ""
        try {
            // Keeps the last non-loopback IPv4 address in enumeration order; if none is found or
            // enumeration throws, the address stays empty and the packet is still sent.
            for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                for (inetAddress in networkInterface.inetAddresses) {
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        address = inetAddress.getHostAddress()
                    }
                }
            }

        } catch (ex: Exception) {
            LogFacade.logger.logWarningSimple(TAG, ex.toString())
        }

        val outArray:ByteArray = EuemPacketHelper.createConnectionInfoBuffer(0,0,DeviceId.getInstance().clientName,address)
        vStream.writeBytes(outArray,0,outArray.size)
    }

    private fun sendRTStartOnActivity(isPreviousSuccess: Boolean) {
        // When the previous packet failed, the sequence is stepped back and the cached packet,
        // built for that earlier id, is resent. For example, at sequence 5 the id becomes 4, slot
        // 4 is restamped, the packet goes out, and the sequence returns to 5. At sequence 0 the
        // step back gives -1, which masks to slot 255 and advances back to 0.
        try {
            val rtBuffer: ByteArray
            if(!isPreviousSuccess) {
                nextRoundTripSequence--
                rtBuffer = cachedPacket
            } else {
                rtBuffer = EuemPacketHelper.createRoundTripStartPacket(nextRoundTripSequence)
            }
            val currentTime = Date().time
            roundTripStartTimer[nextRoundTripSequence and 0xFF] = currentTime
            // Goes through the winstation driver, which decides from session activity whether to
            // send; the slot is stamped before that decision.
            wd?.checkForvalidactivitySendRTStartPacket(rtBuffer, 0, false)
            LogFacade.logger.logVerbose(TAG, "roundTripDuration start packet sent,seqId=$nextRoundTripSequence")
            nextRoundTripSequence = (nextRoundTripSequence + 1) and 0xFF

            //caching the RoundTrip_start packet
            cachedPacket = rtBuffer
        } catch (e: Exception) {
            LogFacade.logger.logError(TAG, "Exception in sendRTStartOnActivity $e")
        }
    }

    private fun sendRTstart() {
        // Idle-mode send writes straight to the virtual stream, bypassing the winstation driver's
        // activity check.
        val rtBuffer: ByteArray = EuemPacketHelper.createRoundTripStartPacket(nextRoundTripSequence)
        val currentTime = Date().time
        roundTripStartTimer[nextRoundTripSequence and 0xFF] = currentTime

        if(null != vStream ) {
            vStream.writeBytes(rtBuffer,0,rtBuffer.size)
            nextRoundTripSequence = (nextRoundTripSequence + 1) and 0xFF
        }

    }

    private fun sendSessionStartupMetrics(vStream: VirtualStream) {
        // Sends the accumulated startup metrics once as JSON, then clears them so a later settings
        // command does not resend them.
        if(EuemUtils.euemMetrics.size == 0)
            return
        val payloadJson = Gson().toJson(EuemUtils.euemMetrics);
        EuemPacketHelper .sendEUEMMetricsPacket(vStream, payloadJson, EuemVcConstants.EUEMVD_METRIC_TYPES.EUEMVD_STARTUP_METRICS)
        EuemUtils.euemMetrics.clear()
    }

    /**
     * START EUEM: This functions needs to be called to configure and initialize the scheduled
     * reporting of EUEM metrics (round trip metrics).
     */
    private fun startScheduler() {
        LogFacade.logger.logInfo(
            TAG,
            "EuemVirtualDriver: Configured roundtrip time interval is ${EuemInfo.getRoundTripPeriodTime()} seconds. Initializing scheduler.",
        )

        // Initialize Scheduling of Round-trip time
        TapAnalytics.sendNamedEvent(TapEventName.FEATURE_INTEGRATION_EUEM)
        // Converts seconds to milliseconds: a 5-second period gives a 5000 ms delay before the
        // first run and between runs.
        delay = (EuemInfo.getRoundTripPeriodTime() * 1000).toLong()
        handler.postDelayed(this.runnable, delay)
    }


    /**
     * To abort roundtrip start sequence
     */
    fun abortRountripSequence() {
        // The sequence id is read as one more byte directly from the stream, after processCommand
        // has already consumed the command payload.
        val index  = this.vStream.readByte()
        LogFacade.logger.logInfo(
            TAG,
            "abortRountripSequence: Aborting round trip sequence with ID ${index.toInt()}. Resetting timer to idle state.",
        )
        // Marking the slot idle makes sendFrameMetric ignore any later result for this id.
        roundTripStartTimer[index.toInt() and 0xFF] = ROUNDTRIP_IDLE
    }


    override fun driverShutdown() {
        LogFacade.logger.logInfo(
            TAG,
            "EuemVirtualDriver shutdown: Cleaning up resources and stopping active tasks.",
        )
        // Stops metrics coroutines and removes pending runnable posts, which ends the
        // self-reposting round-trip loop.
        if (scope.isActive)
            scope.cancel("Closing the coroutine scope. Driver is shutting down")
        MetricsUtilityHelper.cancelScope()
        handler.removeCallbacks(runnable)
    }

    override fun driverStart() {
        LogFacade.logger.logInfo(
            TAG,
            "EuemVirtualDriver starting: Preparing for communication and initializing resources.",
        )
    }

    /**
     * Set by initialize; prepareAndSendStartupInfoPacket reads it, so calling that before
     * initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var icaProfile:Profile
    override fun initialize(profile: Profile) {
        LogFacade.logger.logInfo(
            TAG,
            "EuemVirtualDriver: Initializing with provided ICA profile.",
        )
        icaProfile = profile
    }


    private var stack: SessionStack? = null
    /**
     * Sets only the stack, leaving wd null, so activity-based round-trip sends and frame-metric
     * sends do nothing.
     */
    fun testStackSetter(stack: SessionStack) {
        this.stack = stack
    }

    override fun setStack(stack: SessionStack) {
        super.setStack(stack)
        this.stack = stack
        // wd carries activity-based round-trip packets and frame metrics; it stays null until this
        // runs.
        wd = stack.winstationDriver  //gets the object of win station driver for this session
    }

    fun loadIcaInfo(icaProfile: Profile) {
        // Missing keys fall back to empty strings; an empty app name later stops the startup
        // packet from being sent.
        EuemInfo.setAppName(Profile.ProfileValues.getString(icaProfile, "InitialProgram", ""))
        EuemInfo.setLaunchMechanismLen(Profile.ProfileValues.getString(icaProfile, "Launcher", ""))

        // Loading the values of the start up keys from the startup keys list
        for (i in EuemVcConstants.durationIds.indices) {
            try {
                // Each duration key is parsed in base 10 and its list index becomes the duration
                // id; -1 marks an absent key, and a parse failure is only logged so the remaining
                // keys still load.
                val value = Profile.ProfileValues.getLong(icaProfile, EuemVcConstants.durationIds[i], 10, -1L)
                if (value != -1L) {
                    EuemInfo.getDurationarrayStartupTime().add(FrameMetricsIcaResult.duration(i, value))
                }
            } catch (e: Exception) {
                LogFacade.logger.logError(TAG, "error while loading startup time from ica " + EuemVcConstants.durationIds[i])
            }
        }
        val value = Profile.ProfileValues.getLong(icaProfile, "startSCD", 10, -1L)
        if (value != -1L) {
            EuemInfo.setStartScdTime(value)
        }
    }

    fun prepareAndSendStartupInfoPacket() {
        // Derives startup durations from the profile and stack callback. With startScd 1000,
        // scdEnd 4000 and lastAcrTime 0, the start time falls back to 1000, so ids 0 and 11 both
        // get 3000. The !! calls throw if the stack or its callback is missing.
        loadIcaInfo(icaProfile)
        // If start scd not coming in ica file . Taking initial time generated
        if (EuemInfo.getStartScdTime() == -1L) {
            EuemInfo.setStartScdTime(stack?.stackCallback?.connectStartTime!!)
        }
        EuemInfo.setStartSccdTime(stack?.stackCallback?.lastAcrTime!!)
        if (EuemInfo.getStartSccdTime() == 0L) {
            EuemInfo.setStartSccdTime(EuemInfo.getStartScdTime())
        }
        EuemInfo.setIcaDownloadTime(stack?.stackCallback?.sessionId!!)
        EuemInfo.getDurationarrayStartupTime().add(
            FrameMetricsIcaResult.duration(
                0,
                EuemInfo.scdEndTime - EuemInfo.getStartScdTime(),
            ),
        )
        // Adding shared app start up time key-
        if (!EuemInfo.isSharedSession) {
            // Id 11 is added only for a non-shared session; a shared session instead sets the
            // startup flag to 0, which id 10 records below.
            EuemInfo.getDurationarrayStartupTime().add(
                FrameMetricsIcaResult.duration(
                    11,
                    EuemInfo.scdEndTime - EuemInfo.getStartSccdTime(),
                ),
            )
        } else {
            EuemInfo.setStartupFlag(0)
        }
        // Adding app restart flag
        EuemInfo.getDurationarrayStartupTime().add(FrameMetricsIcaResult.duration(10, EuemInfo.getStartupFlag().toLong()))
        EuemInfo.getDurationarrayStartupTime().add(FrameMetricsIcaResult.duration(9, EuemInfo.getIcaDownloadTime()))

        LogFacade.logger.logVerbose("EUEM", "startscdtime = " + EuemInfo.getStartScdTime() + " endscd " + EuemInfo.scdEndTime + "  and diff " + (EuemInfo.scdEndTime - EuemInfo.getStartScdTime()) + "ms")
        LogFacade.logger.logVerbose("EUEM", "startsccdtime = " + EuemInfo.getStartSccdTime() + " endsccd " + EuemInfo.scdEndTime + " and diff " + (EuemInfo.scdEndTime - EuemInfo.getStartSccdTime()) + "ms")

        // The packet is sent only after bind commit, with an app name and an end time other than
        // -1; startup info is reset only then, otherwise the durations stay queued.
        if (EuemVcConstants.bindComplete) {
            if (EuemInfo.getAppName().isNotEmpty() && EuemInfo.scdEndTime != -1L) {
                val startupPacket = EuemPacketHelper.createClientStartupPacket()
                if (startupPacket != null) {
                    vStream.writeBytes(startupPacket,0, startupPacket.size)
                }
                EuemInfo.resetEuemStartupInfoInfo()
            }
        }
    }

    fun setContext(appContext: Context?) {
        this.mContext = appContext
    }

    /**
     * Process the Command received on the EUEM virtual channel
     */
    override fun processCommand() {
        try {
            // The header's byte count includes its own 4 bytes, so a count of 12 leaves an 8-byte
            // payload; negative sizes are rejected before allocating.
            val cmdHeader1:EuemVdCommandHeader = EuemVdCommandHeader.createFromStream(vStream)
            val cmdSize = cmdHeader1.byteCount - 4
            if (cmdSize < 0) {
                LogFacade.logger.logError(TAG, "processCommand: invalid command size $cmdSize")
                return
            }
            val cmdType = cmdHeader1.commandId
            val cmdBuffer = ByteArray(cmdSize)
            // The payload is read for every command, including unknown ids, so the next header
            // starts at the right position in the stream.
            this.vStream.readBytes(cmdBuffer, 0, cmdSize)
            when (cmdType) {
                0 -> receiveBindRequestAndResponse(cmdBuffer, true)
                2 -> receiveBindRequestAndResponse(cmdBuffer, false)
                3 -> receiveEuemSettings(cmdBuffer)
                6 -> abortRountripSequence()
                else -> {}
            }

        } catch(e: Exception) {
            // End of stream is rethrown so the caller sees the channel closing; every other
            // failure only ends the current command.
            if(e is EOFException) {
                throw e
            }
        }
    }

    companion object {
        // EUEMVD parameters required for EUEM module
        val EUEM_VD_PARAMETERS = VirtualDriverParameters("EUEM", 1, 1, "CTXEUEM", 8192, 1, 0)
    }

    /*
     * This function is used to send Auto Reconnect packet to server after autoreconnect has been completed
     */
    fun sendAuto_Reconnect_Packet(autoReconnectCount: Int, reconnectType: Int) {
        // The shared count is reset to 0 whether or not the packet is sent; it is written only
        // after bind completes.
        LogFacade.logger.logInfo(
            TAG,
            "sendAuto_Reconnect_Packet: Sending auto-reconnect packet with type $reconnectType and count $autoReconnectCount.",
        )
        val out_array:ByteArray? =  EuemPacketHelper.createReconnectCountPacket(autoReconnectCount, reconnectType)
        EuemInfo.AUTO_RECONNECT_COUNT = 0
        if (out_array != null && EuemVcConstants.bindComplete) {
            vStream?.writeBytes(out_array,0,out_array.size)
        }
    }

    /**
     * This method formulates and sends the round trip metric and metrics information to the server
     */
    fun sendFrameMetric(frameMetrics: TWFrameMetrics) {

        // Distance between the next id and the reported id. With next 10 and seqId 7, i is 3 and
        // the slot is 7; after wrapping, next 2 and seqId 254 give i -252 and slot 254.
        val i = nextRoundTripSequence - frameMetrics.seqId
        val ret: Int
        if (i > 255) {
            LogFacade.logger.logVerbose(TAG, "window index greater that Rountrip mask")
            return
        } else {
            ret = 255 and (nextRoundTripSequence - i)
        }

        // check if it's not idle
        if (roundTripStartTimer[ret] != ROUNDTRIP_IDLE) {
            // A non-idle slot holds a start time, so the result is reported once and the slot is
            // then idled, which makes a duplicate report for the same id ignored.
            val result = FrameMetricsIcaResult()
            // we have a valid roundtrip Start timer
            val currentTime = Date().time
            result.roundTripDuration = currentTime - roundTripStartTimer[ret]
            LogFacade.logger.logVerbose(TAG, "roundTripDuration for seqId=" + frameMetrics.seqId + " is " + result.roundTripDuration + "ms")
            result.sequenceId = frameMetrics.seqId
            // The five frame deltas are tagged with ids 2, 1, 4, 8 and 16 in fixed array positions
            // 0 to 4.
            result.durationarray[0] = FrameMetricsIcaResult.duration(2, frameMetrics.firstDrawDelta.toLong())
            result.durationarray[1] = FrameMetricsIcaResult.duration(1, frameMetrics.euemTriggerDelta.toLong())
            result.durationarray[2] = FrameMetricsIcaResult.duration(4, frameMetrics.frameCutDelta.toLong())
            result.durationarray[3] = FrameMetricsIcaResult.duration(8, frameMetrics.frameSendDelta.toLong())
            result.durationarray[4] = FrameMetricsIcaResult.duration(16, frameMetrics.wdTriggerDelta.toLong())

            val rtBuffer = EuemPacketHelper.createRoundTripResult(result)
            roundTripStartTimer[ret] = ROUNDTRIP_IDLE

            // Sending frame metrics as checking for activity
            wd?.checkForvalidactivitySendRTStartPacket(rtBuffer, 0, true)
        }
    }

}
