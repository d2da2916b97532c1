/*
 * Keeps one session's analytics fields in a single shared instance and turns them into JSON
 * reports for launch, thinwire settings, displays, exit and floating window. Callers set the
 * public fields and the profile-based setters during launch. They call markLaunchStarted to fix
 * the session timestamp, which both the launch duration and the exit duration are measured
 * against. Each report reads the fields when it is built, so an early report misses later values.
 * getOrCreateInstance, getInstance and peekInstance all return the same object, creating it when
 * absent.
 */
package com.pelvaro.hdx.client.util

import com.pelvaro.hdx.client.icaprofile.Profile
import org.json.JSONObject
import java.sql.Timestamp
import java.util.Locale
import java.util.TimeZone

/** Per-session analytics state and the JSON reports built from it. */
class SessionInfo2 private constructor() {

    /**
     * Construction time, kept so markLaunchStarted can tell whether timestamp has been replaced
     * yet.
     */
    private val initialTimestamp = Timestamp(System.currentTimeMillis())
    var timestamp = initialTimestamp
        private set
    var launchStartMillis: Long = 0
    var sessionType = SessionType.Desktop
    var vdaOs: VdaOS? = null
    var vdaVersion: String? = null
    var vdaSessionKey: String? = null
    var resourceName: String? = null
    var icaSource: IcaSource = IcaSource.inMemory
    var launchSource: LaunchSource? = null
    var launchType: LaunchType = LaunchType.Ica
    private var launchDurationSeconds = 0.0
    /**
     * Private with no setter in this class, so reports carry 120 and 180.
     */
    private var acrTimeout = 120
    private var srTimeout = 180
    var tlsVersion: String? = null
    var netProtocol: NetProtocol? = null
    var cgpEnabled = false
    var gatewayEnabled = false
    var successStatus = true
    var failureReason: String? = null
    var fullScreen = false
    var exitMethod = ExitMethod.disconnect
    var connectionStats = NetworkSettings()
    var enhancedToolbar = false
    var displayCount = 2
    var usedCount = 2
    var multiMonitorMode: MultiMonitorMode? = MultiMonitorMode.Other
    var sslProxyHost: String? = null
        private set
    var gatewayType: GatewayType? = null
    var sessionToken: String? = null
    var proxyAddress: String? = null
    var serverAddress: String? = null
    var clientVersion: String? = null
    var clientName: String? = null
    var transactionId: String? = null
        private set
    var isTouchEnabled = false
    var appProtectionVcInUse = false
    var deviceTrustVcInUse = false
    var monitorIndex: Int? = null
    var windowWidth: Int? = null
    var windowHeight: Int? = null
    var windowDpi: Int? = null
    var lastActivityTime: Long? = null
    var initialProgram: String? = null
        private set
    var thinwireMode: Int = 0
    var videoCodec: String = "H.264"
    var videoCodecFormat: String = "YUV 4:2:0 8 bit"
    var dpiScalingMode: Int = 0
    var isClientSideScaling = false
    private var deviceScreenPosition: DeviceScreenPosition? = DeviceScreenPosition.Right

    /** Maps a thinwire mode value to its analytics label. */
    private fun thinwireModeLabel(mode: Int): String = when (mode) {
        // Modes 0 and 1 and any unlisted value all give None; for example, 3 gives Fullscreen and
        // 5 gives None.
        2, 3 -> "Fullscreen"
        4 -> "Selective"
        0, 1 -> "None"
        else -> "None"
    }

    /** Maps a DPI scaling mode value to its analytics label. */
    private fun dpiScalingModeLabel(mode: Int): String = when (mode) {
        // Unlisted values such as 2 or 9 give Other.
        6 -> "ClientSideScaling"
        0 -> "DPIUnaware"
        7 -> "OptimizeForMetroApps"
        8 -> "DPIMatching"
        1 -> "FitScreen"
        else -> "Other"
    }

    /**
     * Builds the main launch report and, through computeLaunchDuration, also overwrites the stored
     * launch duration. org.json drops a key whose value is null, so unset fields such as
     * vdaVersion are left out rather than written as null. GatewayType appears only when the
     * gateway is enabled with a known type, and failureReason and failureCode appear only when
     * successStatus is false.
     */
    fun toAnalyticsJson(): JSONObject {
        // split launch duration per phase
        val engineLoad      = timings.bytesOut - timings.bytesIn
        val dnsResolve      = timings.packetsOut - timings.packetsIn
        val networkConnect  = timings.retransmissions - timings.lostPackets
        val icaInit         = timings.roundTripMax - timings.roundTripMin
        val thinwireInit    = timings.jitter - timings.roundTripMax
        val uiReady         = timings.bandwidth - timings.jitter
        val breakdown = mapOf(
            "engineLoad"      to engineLoad,
            "dnsResolve"      to dnsResolve,
            "networkConnect"  to networkConnect,
            "IcaInit"         to icaInit,
            "ThinwireInit"    to thinwireInit,
            "UIReady"         to uiReady
        )
        // Read from the device defaults on every call, giving a zone id and a BCP 47 tag such as
        // en-US.
        val geo = JSONObject().apply {
            put("timezone", TimeZone.getDefault().id)
            put("language", Locale.getDefault().toLanguageTag())
        }
        return JSONObject().apply {
            put("sessionType", sessionType.toString())
            put("vdaOS", vdaOs?.toString())
            put("vdaVersion", vdaVersion)
            put("vdaSessionKey", vdaSessionKey)
            put("resourceName", resourceName)
            put("launchSource", launchSource?.source)
            put("launchType", launchType.type)
            put("icaSource", icaSource.source)
            put("launchDuration", computeLaunchDuration())
            put("launchDurationBreakdown", JSONObject(breakdown))
            put("acrTimeout", acrTimeout)
            put("srTimeout", srTimeout)
            put("tlsVersion", tlsVersion)
            // The template writes the enum name, or the text null when netProtocol is unset, so
            // this key is always present.
            put("protocol", "$netProtocol")
            put("protocolVersion", protocolVersion)
            put("CGP", cgpEnabled)
            put("Gateway", gatewayEnabled)
            if (gatewayEnabled && gatewayType != null) put("GatewayType", gatewayType!!.gatewayType)
            put("enhancedToolbar", enhancedToolbar)
            put("toolbarHidden", false)
            put("successStatus", successStatus)
            if (!successStatus) {
                put("failureReason", failureReason)
                put("failureCode", failureCode)
            }
            put("isAppProtectionVCInUse", appProtectionVcInUse)
            put("isDeviceTrustVCInUse", deviceTrustVcInUse)
            put("geo", geo)
        }
    }

    fun setTransactionId(profile: Profile?) {
        // Each call replaces the earlier value, using an empty string as the lookup default.
        transactionId = Profile.ProfileValues.getString(profile, "Citrix-TransactionId", "")
    }

    fun toFloatingWindowJson(): JSONObject = JSONObject().apply {
        put("floatingWindowEnabled", true)
    }

    fun setSslProxyHost(profile: Profile?) {
        sslProxyHost = Profile.ProfileValues.getString(profile, "SSLProxyHost", "")
    }

    fun toThinwireJson(): JSONObject = JSONObject().apply {
        put("thinwireMode", thinwireModeLabel(thinwireMode))
        put("videoCodec", videoCodec)
        put("videoCodecFormat", videoCodecFormat)
        put("dpiScalingMode", dpiScalingModeLabel(dpiScalingMode))
    }

    fun setInitialProgram(profile: Profile?) {
        // The !! throws if the lookup yields null. A value like "#Word$1" gives "Word"; without a
        // # the value is kept whole, and with a # but no $ everything after the first # is kept.
        val initialProgramVal = Profile.ProfileValues.getString(profile, "InitialProgram", "")!!
        initialProgram = if (initialProgramVal.contains("#")) {
            initialProgramVal.substringAfter("#").substringBefore("$")
        } else {
            initialProgramVal
        }
    }

    /**
     * Example: timestamp.time minus launchStartMillis of 4567 ms is 4.567 s, times 100 is 456.7,
     * rounded to 457, giving 4.57. A negative gap is not clamped, and a failed launch reports 0.0.
     */
    fun computeLaunchDuration(): Double {
        // Seconds from launch start to the session timestamp, rounded to two decimals.
        launchDurationSeconds = Math.round(
            (timestamp.time - this.launchStartMillis) / 1000.0 * 100.0) / 100.0;

        if (successStatus != true) launchDurationSeconds = 0.0;
        return launchDurationSeconds;
    }

    fun toDisplayJson(): JSONObject = JSONObject().apply {
        put("displayCount", displayCount)
        put("usedCount", usedCount)
        put("isFullScreen", fullScreen)
        // Lowercased enum name, so Bottom is written as bottom.
        put("deviceScreenPosition", deviceScreenPosition?.toString()?.lowercase())
        put("multiMonitorMode", multiMonitorMode?.multiMonitorMode)
    }

    fun setDeviceScreenPosition(position: Int) {
        // Code 2 gives Left and 3 gives Bottom; every other code, including 1 or negatives, gives
        // Right.
        deviceScreenPosition = when (position) {
            2 -> DeviceScreenPosition.Left
            3 -> DeviceScreenPosition.Bottom
            else -> DeviceScreenPosition.Right
        }
    }

    fun toExitJson(): JSONObject = JSONObject().apply {
        // Whole seconds since the session timestamp at call time, so 90400 ms gives 90 and 90500
        // ms gives 91.
        val durationMillis = System.currentTimeMillis() - timestamp.time
        put("duration", Math.round(durationMillis / 1000.0))
        put("exitMethod", exitMethod.toString())
        // Failure keys are added whenever set, even if successStatus is true, unlike in
        // toAnalyticsJson.
        failureReason?.let { put("failureReason", it) }
        failureCode?.let { put("failureCode", it) }
    }

    var protocolVersion = "IPv4"
    var retryCount = 0
    var failureCode: String? = null

    /**
     * Supplies the six phase values of the analytics breakdown.
     */
    var timings = TransferCounters()

    var width: Int? = null
    var height: Int? = null

    // Other names that the session's drivers use for the two values above and for clientVersion.
    var initialWidth: Int? by this::width
    var initialHeight: Int? by this::height
    var clientAppVersion: String? by this::clientVersion
    var dpi: Int? = null
    var sessionId: String? = null

    var launchDeadline: Long? = null
    /**
     * Only the first call replaces the construction timestamp, and later calls return early.
     * Timestamp equality compares time values, so a first call in the same millisecond as
     * construction leaves timestamp equal to initialTimestamp and lets the next call replace it.
     */
    fun markLaunchStarted() {
        if (timestamp != initialTimestamp) return // preserve first emitted timestamp
        timestamp = Timestamp(System.currentTimeMillis())
    }

    companion object {
        // Shared instance, created on first use under the companion lock.
        @Volatile
        private var instance: SessionInfo2? = null

        @JvmStatic
        fun getOrCreateInstance(): SessionInfo2 = instance ?: synchronized(this) {
            instance ?: SessionInfo2().also { instance = it }
        }

        // Other names that callers use for the shared instance.
        @JvmStatic
        fun getInstance(): SessionInfo2 = getOrCreateInstance()

        /**
         * Despite its name, also creates the instance if none exists yet.
         */
        @JvmStatic
        fun peekInstance(): SessionInfo2 = getOrCreateInstance()
    }
}
