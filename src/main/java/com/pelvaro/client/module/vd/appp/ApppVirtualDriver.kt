package com.pelvaro.client.module.vd.appp

import android.widget.Toast
import app.resources.ResourceIds
import com.pelvaro.client.module.vd.ArrayWriter
import com.pelvaro.client.module.vd.VirtualDriver
import com.pelvaro.client.module.vd.VirtualDriverParameters
import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.hdx.client.SessionExitHandler
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.ValueMappings
import com.pelvaro.hdx.client.util.ExitMethod
import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.hdx.client.util.PatchableOutputStream
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.TapEventName
import com.pelvaro.util.LogFacade
import com.pelvaro.util.toJsonArray

import org.json.JSONObject

class ApppVirtualDriver : VirtualDriver(APPP_VD_PARAMETERS) {
    companion object {
        // Application Protection Parameters.
        val APPP_VD_PARAMETERS = VirtualDriverParameters(
            ApppConstants.CTXAPPP_VIRTUAL_CHANNEL_NAME,
            1,
            1,
            ApppConstants.CTXAPPP_VIRTUAL_CHANNEL_NAME,
            8192,
            1,
            0
        )
    }
    /**
     * Advertised to the server in the init response as a 16-bit value, so it must stay below
     * 65536.
     */
    private var cbMaxdataSize = 4096

    /**
     * Whether key logging feature is enabled
     */
    var isKeyLoggingEnabled: Boolean = false

    /**
     * Whether screen capture feature is enabled.
     */
    var isScreenCaptureEnabled: Boolean = false

    /**
     * Must be set through setContext before a policy error arrives, since that path uses it for
     * strings and the UI thread.
     */
    private lateinit var mActivityContext: ReceiverViewActivity
    private lateinit var icaProfile: Profile

    /**
     * Processes data received from the server
     */
    override fun processCommand() {
        val pHeader = ApppHeader.createFromStream(vStream)
        when (pHeader.command) {
            // The reply sends the flags read from the profile during initialize, not values
            // supplied by the server.
            ApppConstants.APPP_CMD_REQ_POLICIES -> {
                LogFacade.logInfo(
                    ApppConstants.TAG,
                    "Received Request Policies Command"
                )
                sendPolicyReqCmdReply(
                    isScreenCaptureEnabled,
                    isKeyLoggingEnabled
                )
                LogFacade.logInfo(
                    ApppConstants.TAG,
                    "Reply for command sent successfully"
                )
            }

            ApppConstants.APPP_CMD_POLICY_INFO -> {
                LogFacade.logInfo(
                    ApppConstants.TAG,
                    "Received Policy Info Command"
                )
            }

            ApppConstants.APPP_CMD_POLICY_ERROR -> {
                processPolicyErrorCommand(pHeader)
            }

            else -> {
                //unexpected command.
                LogFacade.logInfo(
                    ApppConstants.TAG,
                    "Unknown Command ${pHeader.command}"
                )
            }
        }
    }

    /**
     * This method processes the APPP_CMD_POLICY_ERROR command received from the server.
     * It constructs an error message based on the error code received and then disconnects the session.
     * @param apppHeader The ApppHeader instance.
     */
    private fun processPolicyErrorCommand(apppHeader: ApppHeader) {
        //Received error command.
        LogFacade.logInfo(
            ApppConstants.TAG,
            "Received Policy Error Command. Command: ${apppHeader.command}"
        )
        // The ApppData read here gives the length of the JSON that follows, which is then read
        // byte by byte from the same stream.
        val appData = ApppData.createFromStream(
            vStream, apppHeader
        )

        // Read the JSON data from the stream.
        val bytes: ByteArray = ByteArray(appData.jsonDataByteCount)
        for (i in 0 until appData.jsonDataByteCount) {
            bytes[i] = vStream.readByte()
        }

        //Get the error code from the JSON string received.
        val errorCode: String = getErrorCode(String(bytes, Charsets.UTF_8))

        // An error code with no matching entry is recorded by its raw string, and UNKNOWN is used
        // when the JSON could not be parsed.
        val enumFromString =
            ApppConstants.APPP_DISCONNECT_ERR_CODE.entries.find {
                it.code.toString() == errorCode
            }

        // Exit method and failure reason are set before the SESSION_END event, because the event
        // body is built from this session state.
        SessionInfo2.getOrCreateInstance().exitMethod = ExitMethod.disconnect
        SessionInfo2.getOrCreateInstance().failureReason = enumFromString?.name ?: errorCode
        TapAnalytics.sendEventWithObject(TapEventName.SESSION_END, SessionInfo2.getOrCreateInstance().toExitJson())

        // Build the error message based on the error code.
        var dialogErrorMessage: String = mActivityContext.getString(ResourceIds.RBH_APPP_DISCONNECT_ERR_POLICY_MISMATCH)
        // Only the policy mismatch code keeps the mismatch message; any other code, including
        // UNKNOWN, shows the generic driver error.
        if(errorCode != ApppConstants.APPP_DISCONNECT_ERR_CODE.CLIENT_ERROR_APPP_DISCONNECT_POLICY_MISMATCH.code.toString()) {
            dialogErrorMessage = mActivityContext.getString(ResourceIds.RBH_DISCONNECT_ERR_DRIVER_ERROR)
        }

        // UI operations should be executed on the main thread.
        mActivityContext.runOnUiThread {
            // Display a toast message to the user.
            Toast.makeText(mActivityContext.applicationContext, dialogErrorMessage, Toast.LENGTH_LONG).show()
            // The exit runs inside the same UI-thread block as the toast, so the toast is queued
            // before the app exits.
            SessionExitHandler.exitApp(
                0,
                mActivityContext
            )
        }
    }

    /**
     * Retrieves the error code value from a provided JSON string.
     * @param jsonString The JSON string containing the data to be parsed.
     * @return The error code value, or a default value if retrieval fails.
     */
    fun getErrorCode(jsonString: String): String {
        // Any parse failure, or a missing error code key, yields UNKNOWN instead of throwing, so
        // the disconnect path still runs.
        return try {
            // Construct a JSONObject from the provided JSON string.
            val jsonObject: JSONObject = JSONObject(jsonString)
            // Attempt to retrieve the value associated with the specified key.
            jsonObject.getString(ApppConstants.KEY_ERROR_CODE)
        } catch (e: Exception) {
            // Log any exceptions encountered during parsing or retrieval.
            LogFacade.logThrowable(ApppConstants.TAG, "Error parsing JSON. Exception: ${e.message}", e)
            // Return a default value indicating failure to provide meaningful information.
            ApppConstants.UNKNOWN
        }
    }

    override fun initialize(profile: Profile) {
        icaProfile = profile

        // The flag is true if the profile value equals any key of the value map, ignoring case;
        // each key's mapped value serves as the default, so a missing entry compares that default
        // against the key.
        isKeyLoggingEnabled = ValueMappings.valueMap.keys.any {
            Profile.ProfileValues.getString(
                icaProfile,
                ApppConstants.ICA_KEY_LOGGING,
                ValueMappings.valueMap[it] as String?
            ).equals(it as String?, ignoreCase = true)
        }
        isScreenCaptureEnabled = ValueMappings.valueMap.keys.any {
            Profile.ProfileValues.getString(
                icaProfile,
                ApppConstants.ICA_KEY_SCREEN_CAPTURE,
                ValueMappings.valueMap[it] as String?
            ).equals(it as String?, ignoreCase = true)
        }

        LogFacade.logInfo(
            ApppConstants.TAG,
            "Initializing ApppVirtualDriver with provided ICA profile. Anti-Key Logging Enabled: $isKeyLoggingEnabled, Anti-Screen Capture Enabled: $isScreenCaptureEnabled"
        )
    }

    override fun driverStart() {
        LogFacade.logInfo(
            ApppConstants.TAG,
            "ApppVirtualDriver starting: Initializing " +
                    "application protection policies and preparing virtual driver for communication."
        )
    }

    override fun driverShutdown() {
        LogFacade.logInfo(
            ApppConstants.TAG,
            "ApppVirtualDriver shutdown: Releasing " +
                    "application protection resources and finalizing virtual driver operations."
        )
    }

    /**
     * Adds Init Response data to be sent back to the server.
     * @param stream The outgoing data stream.
     */
    override fun addInitResponseData(stream: PatchableOutputStream) {
        // Write the cbMaxdataSize value in the data stream
        LittleEndianUtils.writeInt16(stream, cbMaxdataSize)

        // Write byStatus value at the end of the Init data (always 0x00)
        stream.write(0x00)
    }

    /**
     * Method to set the VirtualStream instance to the virtual driver
     */
    fun setVirtualStream(virtualStream: VirtualStream) {
        this.vStream = virtualStream
    }

    /**
     * Method to set the context
     */
    fun setContext(activity: ReceiverViewActivity) {
        mActivityContext = activity
    }

    /**
     * This method creates a payload JSON string containing the version, platform, capabilities
     * and the anti-screen capture and anti-key logging feature states.
     * @return A `String` representing the payload in JSON format.
     */
    fun createPayloadJson(antiScreenCaptureEnabled: Boolean, antiKeyLoggingEnabled: Boolean): String {
        val payloadJsonObject = JSONObject()

        // Hardcoded capabilities values.
        val capabilitiesArray =
            arrayOf(ApppConstants.KEY_ANTI_SCREEN_CAPTURE, ApppConstants.ANTI_KEY_LOGGING_ENABLED)
        //Appp Version info.
        payloadJsonObject.put(ApppConstants.VERSION, ApppConstants.APPP_VERSION_NUM)
        //Platform Info
        payloadJsonObject.put(ApppConstants.PLATFORM, ApppConstants.ANDROID)
        //Capabilities Info
        payloadJsonObject.put(ApppConstants.CAPABILITIES, capabilitiesArray.toList().toJsonArray())
        // Construct the features JSON object.
        val featuresValue = JSONObject()
        // Add the status of anti-screen capture and anti-key logging features to the features JSON object.
        featuresValue.put(
            ApppConstants.ANTI_SCREEN_CAPTURE_ENABLED,
            antiScreenCaptureEnabled.toString()
        )
        // Feature states are sent as the strings "true" or "false", not as JSON booleans.
        featuresValue.put(ApppConstants.ANTI_KEY_LOGGING_ENABLED, antiKeyLoggingEnabled.toString())
        payloadJsonObject.put(ApppConstants.FEATURES, featuresValue)
        // Serialize the JSON object into a string.
        return payloadJsonObject.toString()
    }

    /**
     * This method sends a policy request command reply with the specified screen capture and key logging settings.
     * It composes a JSON payload containing these settings and appends it to the AppP data stream (ApppData) along with other necessary information.
     * @param isScreenCaptureEnabled Indicates whether screen capture protection is enabled.
     * @param isKeyLoggingEnabled Indicates whether key logging protection is enabled.
     */
    fun sendPolicyReqCmdReply(isScreenCaptureEnabled: Boolean, isKeyLoggingEnabled: Boolean) {
        LogFacade
            .logInfo(
                ApppConstants.TAG,
                "Sending policy request command reply with settings: ASC (Anti-Screen Capture) = $isScreenCaptureEnabled, AKL (Anti-Key Logging) = $isKeyLoggingEnabled"
            )
        //Create Payload JSON.
        val payloadJsonString: String = createPayloadJson(isScreenCaptureEnabled, isKeyLoggingEnabled)

        val dataBuffer: ByteArray = payloadJsonString.toByteArray(Charsets.UTF_8)
        // The extra byte holds the trailing NUL written after the JSON, so the byte count sent to
        // the server includes the terminator.
        val jsonDataBufferSize = dataBuffer.size + 1

        // The packet is the fixed ApppData layout followed by the NUL-terminated JSON; this total
        // is also written into the header as the command length.
        val totalDataSize: Int =
            ApppData.sizeOf() + jsonDataBufferSize

        val pData: ByteArray = ByteArray(totalDataSize)

        var offset: Int = 0
        // Create header
        val newAppPHeader: ApppHeader = ApppHeader(
            totalDataSize,
            ApppConstants.APPP_CMD_POLICY_INFO,
            0,
            0u
        )
        offset += newAppPHeader.serialize(pData, offset)

        // The JSON offset is taken as the current offset plus 4, which skips the two 2-byte fields
        // written next, so it points at the first JSON byte in the packet.
        var oVirtualDriverInitData: ApppData = ApppData(
            newAppPHeader,
            (offset + 4),
            jsonDataBufferSize
        )
        // Offset and byte count are written as 2-byte values, so a payload of 65535 bytes or more
        // cannot be described by these fields.
        offset = ArrayWriter.writeInt2(pData, offset, oVirtualDriverInitData.oJsonData)
        offset =
            ArrayWriter.writeInt2(pData, offset, oVirtualDriverInitData.jsonDataByteCount)

        // Encode the JSON string.
        val jsonDataBuffer: ByteArray = payloadJsonString.toByteArray(Charsets.UTF_8)

        // Ensure that the JSON string is null-terminated by adding a null character (0x00) at the end of the portion of the dataBuffer
        // that corresponds to the JSON data.
        val dataBufWithNullChar = jsonDataBuffer.plus(0x00)

        // Copy the null-terminated JSON data into the packet after the data header.
        System.arraycopy(dataBufWithNullChar, 0, pData, offset, jsonDataBuffer.size + 1)
        vStream.writeBytes(pData, 0, pData.size)
        // Set only after the reply has been written to the stream.
        SessionInfo2.getOrCreateInstance().appProtectionVcInUse = true
    }
}
