/*
 * Acts as a virtual channel driver that answers a server's device-trust Initialize request with
 * collected device signals as JSON, then pushes property updates when a signal changes.
 * processCommand reads one framed message through readJsonString, parses it with Gson and sends
 * Initialize messages to handleInitializeMessage. That handler stores the requested categories,
 * sends the first property report and only then registers this object as the signal listener, so
 * later onSignalUpdated calls reuse the stored categories. initialize must run before any message
 * is handled because it creates the SignalManager, and every outgoing message is framed, numbered
 * and chunked by writeMessage.
 */
package com.pelvaro.client.module.vd.devicetrust

import android.os.Build
import app.analytics.AnalyticsTracker
import com.pelvaro.client.module.vd.ArrayWriter
import com.pelvaro.client.module.vd.VirtualDriver
import com.pelvaro.client.module.vd.VirtualDriverParameters
import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.devicetrust.DefaultSignalCollectorFactory
import com.pelvaro.devicetrust.SignalData
import com.pelvaro.devicetrust.SignalManager
import com.pelvaro.devicetrust.SignalUpdateListener
import com.pelvaro.hdx.client.AppVersion
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.hdx.client.util.PatchableOutputStream
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.util.LogFacade
import com.pelvaro.util.LoggerAdapter
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class DeviceTrustVirtualDriver : VirtualDriver(DEVICETRUST_VD_PARAMETERS), SignalUpdateListener {
    private var _initialized = false

    private var _softwareVersion: String? = null

    private var _propertyCheckInterval = 0

    private var icaProfile: Profile? = null

    private var mActivityContext: ReceiverViewActivity? = null

    /**
     * Advertised to the server in the init response and also caps the starting buffer capacity in
     * readJsonString.
     */
    private var cbMaxdataSize: Int = 4 * 1024

    lateinit var manager: SignalManager

    /**
     * Outgoing frames longer than this are split into pieces of this many bytes.
     */
    private val MAX_CHUNK_SIZE = 2048

    private val gson = Gson()

    /**
     * Starts at 1 and rises by one per outgoing message for the object's lifetime; it is never
     * reset.
     */
    private var _nextMessageIndex = 1

    /**
     * Empty until an Initialize message supplies categories, so signal updates arriving earlier
     * filter down to an empty list.
     */
    private var _categories: List<PropertyConfig> = emptyList()

    private var analyticsHelper: AnalyticsTracker = AnalyticsTracker.getInstance()

    private var hdxSessionInfo: SessionInfo2 = SessionInfo2.getInstance()

    /**
     * The init response is the max data size as a little-endian 16-bit value followed by a single
     * zero byte.
     */
    override fun addInitResponseData(stream: PatchableOutputStream) {
        LittleEndianUtils.writeInt16(stream, cbMaxdataSize)
        stream.write(0)
    }

    /**
     * Until this runs, the lateinit manager is unset and any handler that reaches it throws.
     */
    override fun initialize(profile: Profile) {
        icaProfile = profile
        val signalCollectorFactory = DefaultSignalCollectorFactory()

        val logger =
            LoggerAdapter()

        manager =
            SignalManager(signalCollectorFactory, SessionManager.getInstance().context, null, logger)
    }

    /**
     * Only categories with status 1 or 2 are requested. Every key/value pair of every returned
     * signal becomes a two-element list, and the signal name is dropped. For example, signal data
     * {a=1, b=true} yields [["a","1"],["b","true"]].
     */
    fun createDevicePropertiesData(categories: List<PropertyConfig>): DevicePropertiesData {
        val enabledCategories: List<PropertyConfig> =
            categories.filter { it.status == 1 || it.status == 2 }
        
        // Get requested property names dynamically
        val propertyNames: List<String> = enabledCategories.map { it.name }

        val signalsData: Map<String, SignalData> =
            manager.getSignals(propertyNames)

        val deviceProperties =
            signalsData.entries
                .flatMap { (signalName, signalData) ->
                    signalData.data
                        .map { (key, value) ->
                            listOf(key, value.toString())
                        }
                }

        // A new random upper-case UUID is generated on every call, so the initial report and each
        // update carry different identifiers.
        return DevicePropertiesData(
            Build.MODEL ?: "Unknown",
            UUID.randomUUID().toString().uppercase(Locale.ROOT),
            "Android",
            AppVersion.getVersionName(SessionManager.getInstance().context),
            0,
            deviceProperties,
            mutableListOf(),
            emptyList(),
            mutableListOf(),
            mutableListOf()
        )
    }

    /**
     * When initializeData is null, the previously stored version, interval and categories stay in
     * place, yet properties are still sent and the driver is marked initialized.
     */
    fun handleInitializeMessage(initializeData: InitializeMessageData?, index: Int) {
        LogFacade.logVerbose(
            DeviceTrustConstants.TAG,
            "Processing Initialize message with index $index"
        )

        initializeData?.let { data ->
            _softwareVersion = data.softwareVersion ?: "Unknown"
            _propertyCheckInterval = data.propertyCheckInterval
            _categories = data.properties ?: emptyList()

            LogFacade.logVerbose(
                DeviceTrustConstants.TAG,
                "Initialized with software version [${_softwareVersion}], " +
                        "property check interval [${_propertyCheckInterval}], " +
                        "categories [${_categories.size}]"
            )
        }

        val propertiesData = createDevicePropertiesData(_categories)
        writeMessage(DeviceTrustConstants.MESSAGE_ID_INIT_DEVICE_PROPERTIES, propertiesData)

        _initialized = true
        // The listener is registered after the initial report is written, so update messages are
        // not driven by signal events before that report.
        manager.setSignalUpdateListener(this)
        LogFacade.logVerbose(DeviceTrustConstants.TAG, "Sent device properties response")
    }

    fun handlePropertyUpdateMessage(filteredCategoryNames: List<PropertyConfig>) {
        val propertiesData = createDevicePropertiesData(filteredCategoryNames)
        writeMessage(DeviceTrustConstants.MESSAGE_ID_PROPERTY_UPDATE, propertiesData)
        LogFacade.logVerbose(
            DeviceTrustConstants.TAG,
            "Sent property update response"
        )
    }

    /**
     * A signal whose name matches no stored category still triggers an update message, built from
     * an empty category list.
     */
    override fun onSignalUpdated(name: String, data: SignalData) {
        LogFacade.logVerbose(
            DeviceTrustConstants.TAG,
            "Signal $name updated via event: ${data.data}"
        )

        // Filter categories that were requested for this specific signal
        val filteredCategories = _categories.filter { it.name == name }
        handlePropertyUpdateMessage(filteredCategories)
    }

    /**
     * Every message is parsed as InitializeMessage whatever its id. Any exception from reading,
     * parsing or handling is logged and reported to analytics, and it is not rethrown.
     */
    override fun processCommand() {
        try {
            val jsonString = readJsonString()

            val message = gson.fromJson(jsonString, InitializeMessage::class.java)

            val messageId = message.id
            val messageIndex = message.index
            
            LogFacade.logVerbose(
                DeviceTrustConstants.TAG,
                "Received message [$messageId] with index [$messageIndex]"
            )

            when (messageId) {
                DeviceTrustConstants.MESSAGE_ID_INITIALIZE -> {
                    handleInitializeMessage(message.data, messageIndex)
                }
                else -> {
                    LogFacade.logInfo(
                        DeviceTrustConstants.TAG,
                        "Unknown message ID: $messageId"
                    )
                    analyticsHelper.trackEvent("DeviceTrustVDError", "DeviceTrustVDErrorUnknownMessage", messageId)
                }
            }
        } catch (e: Exception) {
            LogFacade.logError(DeviceTrustConstants.TAG, "Error processing command: ${e.message}")
            analyticsHelper.trackEvent("DeviceTrustVDError", "DeviceTrustVDErrorParsingJson", e.message)
        }
    }

    /**
     * The header is read as three 4-byte integers in the order type, length, encoding, and the
     * length counts the header as well as the JSON. With no stream, all three read as 0, so the
     * length check throws.
     */
    @Throws(EOFException::class)
    fun readJsonString(): String {

        // Read the message header
        val messageType: Int = vStream?.readInt4() ?: 0
        val messageLength: Int = vStream?.readInt4() ?: 0
        val messageEncoding: Int = vStream?.readInt4() ?: 0

        LogFacade.logVerbose(
            DeviceTrustConstants.TAG,
            "Message header - Type: $messageType, Length: $messageLength, Encoding: $messageEncoding"
        )

        // For example, a length of 112 with a 12-byte header constant leaves 100 JSON bytes. The
        // subtraction runs before the check, but its result is used only after the check passes.
        val jsonLength = messageLength - DeviceTrustConstants.PACKET_HEADER_BYTE_LENGTH
        if (messageLength < DeviceTrustConstants.PACKET_HEADER_BYTE_LENGTH) {
            throw IllegalArgumentException("Invalid message length: $messageLength")
        }

        // Grow the buffer as bytes arrive instead of allocating the announced length up front
        val jsonBytes = ByteArrayOutputStream(minOf(jsonLength, cbMaxdataSize))

        // Bytes are read one at a time. With no stream each missing byte is written as 0.
        for (i in 0 until jsonLength) {
            jsonBytes.write((vStream?.readByte() ?: 0).toInt())
        }

        // Convert bytes to string using UTF-8 encoding
        val jsonString = String(jsonBytes.toByteArray(), Charsets.UTF_8)
        LogFacade.logVerbose(DeviceTrustConstants.TAG, "Received JSON: $jsonString")
        return jsonString
    }

    /**
     * Writes a message with the proper header
     */
    fun writeMessage(messageId: String, data: DevicePropertiesData, version: Int = 1) {
        // The index is consumed even when no stream exists and nothing is sent.
        val index = _nextMessageIndex++

        val message = DevicePropertiesMessage(
            id = messageId,
            index = index,
            time = SimpleDateFormat(
                "HH:mm:ss.SSS",
                Locale.getDefault()
            ).format(Date()),
            version = version,
            data = data
        )

        val jsonString = gson.toJson(message)
        val jsonBytes = jsonString.toByteArray(Charsets.UTF_8)

        // The total includes the header, matching how readJsonString subtracts it on the receiving
        // side.
        var totalPayloadLength = jsonBytes.size + DeviceTrustConstants.PACKET_HEADER_BYTE_LENGTH

        val buffer = ByteArray(totalPayloadLength)

        var offset = 0

        offset = ArrayWriter.writeInt4(buffer, offset, DeviceTrustConstants.MESSAGE_TYPE_JSON)
        offset = ArrayWriter.writeInt4(buffer, offset, totalPayloadLength)
        offset = ArrayWriter.writeInt4(buffer, offset, DeviceTrustConstants.MESSAGE_ENCODING_UTF8)

        System.arraycopy(jsonBytes, 0, buffer, offset, jsonBytes.size)

        // implementing chunking logic for write message
        var ptr = 0
        vStream?.let { vStream ->
            while (totalPayloadLength > MAX_CHUNK_SIZE) {
                vStream.writeBytes(buffer, ptr, MAX_CHUNK_SIZE)
                ptr += MAX_CHUNK_SIZE
                totalPayloadLength -= MAX_CHUNK_SIZE
            }
            vStream.writeBytes(buffer, ptr, totalPayloadLength)

            LogFacade.logVerbose(
                DeviceTrustConstants.TAG,
                "Sent message [$messageId] with length [$totalPayloadLength]: last packet, complete json $jsonString"
            )
        }
        // The session flag is set even when no stream was available to send on.
        hdxSessionInfo.deviceTrustVcInUse = true
    }

    fun setAnalyticsHelper(analyticsHelper: AnalyticsTracker) {
        this.analyticsHelper = analyticsHelper
    }

    fun setHdxSessionInfo(hdxSessionInfo: SessionInfo2) {
        this.hdxSessionInfo = hdxSessionInfo
    }

    companion object {
        /**
         * The arguments are positional. The channel name constant fills both name slots, and 8192
         * is one of the sizes passed to the base driver.
         */
        val DEVICETRUST_VD_PARAMETERS: VirtualDriverParameters =
            VirtualDriverParameters(
                DeviceTrustConstants.CTXDEVICETRUST_VIRTUAL_CHANNEL_NAME,
                1,
                1,
                DeviceTrustConstants.CTXDEVICETRUST_VIRTUAL_CHANNEL_NAME,
                8192,
                1,
                0
            )

    }

    fun setContext(activity: ReceiverViewActivity){
        mActivityContext = activity
    }

    /**
     * Replaces the stream that both readJsonString and writeMessage use for their reads and
     * writes.
     */
    fun setVirtualStream(virtualStream: VirtualStream) {
        this.vStream = virtualStream
    }

}
