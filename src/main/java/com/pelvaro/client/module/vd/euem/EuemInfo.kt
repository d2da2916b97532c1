/*
 * Holds Euem startup and round-trip settings as mutable process-wide state in a companion object,
 * which EuemPacketHelper reads when building packets. Startup fields start at 0, -1 or empty and
 * return to those values through resetEuemStartupInfoInfo. Round-trip, version, geo and
 * metrics-period settings keep their values across resets. The metrics feature flag is read once,
 * lazily.
 */
package com.pelvaro.client.module.vd.euem

import android.content.Context
import app.resources.ResourceIds
import com.pelvaro.client.module.vd.euem.FrameMetricsIcaResult.duration
import com.pelvaro.client.sessionmanager.SessionManager
import audio.FeatureFlags

class EuemInfo {
    companion object {
        private var startupFlag: Int = 0
        @JvmField
        var isSharedSession: Boolean = false
        /**
         * -1 is the value before any set and after a reset; the other time fields below follow the
         * same rule.
         */
        @JvmField
        var scdEndTime: Long = -1
        private var startScdTime: Long = -1
        private var startSccdTime: Long = -1
        private var icaDownloadTime: Long = -1
        private var launchMechanismLen: String = ""
        @JvmField
        var AUTO_RECONNECT_COUNT: Int = 0
        private var appName: String = ""
        /**
         * The 17 is only the initial capacity, so the list starts empty. The getter hands out this
         * live list, and EuemPacketHelper appends entries to it directly.
         */
        private var durationarrayStartupTime: ArrayList<duration> = ArrayList(17)
        private var roundTripWhenIdle: Boolean = false
        private var roundTripPeriodTime: Int = 0
        /**
         * Above 2, createClientStartupPacket adds four SCD time entries to the startup durations.
         */
        private var versionClientEuem: Int = 0
        private var ipGeoIspEnabled: Boolean = false
        private var clientMetricsUpdatePeriodInSecs: Int = 0
        public fun getStartupFlag(): Int {
            return startupFlag
        }

        public fun setStartupFlag(startup_flag: Int) {
            startupFlag = startup_flag
        }

        public fun getStartScdTime(): Long {
            return startScdTime
        }

        public fun setStartScdTime(scdStartTime: Long) {
            startScdTime = scdStartTime
        }

        public fun getStartSccdTime(): Long {
            return startSccdTime
        }

        public fun setStartSccdTime(scdStartTime: Long) {
            startSccdTime = scdStartTime
        }

        public fun getIcaDownloadTime(): Long {
            return icaDownloadTime
        }

        public fun setIcaDownloadTime(icaDownloadTimeStart: Long) {
            icaDownloadTime = icaDownloadTimeStart
        }

        public fun getLaunchMechanismLen(): String {
            return launchMechanismLen
        }

        public fun setLaunchMechanismLen(mechanismLen: String) {
            launchMechanismLen = mechanismLen
        }

        public fun getAppName(): String {
            return appName
        }

        public fun setAppName(name: String) {
            appName = name
        }

        /**
         * Restores only the startup fields. The duration list is replaced by a new empty one, so a
         * list handed out earlier is no longer the stored one. Idle flag, round-trip period,
         * client version, geo flag and metrics period keep their values.
         */
        public fun resetEuemStartupInfoInfo() {
            startupFlag = 0
            isSharedSession = false
            scdEndTime = -1
            startScdTime = -1
            startSccdTime = -1
            icaDownloadTime = -1
            launchMechanismLen = ""
            AUTO_RECONNECT_COUNT = 0
            appName = ""
            durationarrayStartupTime = ArrayList(17)
        }

        public fun getDurationarrayStartupTime(): ArrayList<duration> {
            return durationarrayStartupTime
        }

        public fun setDurationarrayStartupTime(arraySartupDuration: ArrayList<duration>) {
            durationarrayStartupTime = arraySartupDuration
        }

        public fun getRoundTripWhenIdle(): Boolean {
            return roundTripWhenIdle
        }

        public fun setRoundTripWhenIdle(idle: Boolean) {
            roundTripWhenIdle = idle
        }

        public fun getRoundTripPeriodTime(): Int {
            return roundTripPeriodTime
        }

        public fun setRoundTripPeriodTime(time: Int) {
            roundTripPeriodTime = time
        }

        public fun getVersionClientEuem(): Int {
            return versionClientEuem
        }

        public fun setVersionClientEuem(version: Int) {
            versionClientEuem = version
        }

        public fun getIpGeoIspEnabled(): Boolean {
            return ipGeoIspEnabled
        }

        public fun setIpGeoIspEnabled(isIpGeoIspEnabled: Boolean) {
            ipGeoIspEnabled = isIpGeoIspEnabled
        }

        public fun getClientMetricsUpdatePeriodInSecs(): Int {
            return clientMetricsUpdatePeriodInSecs
        }

        public fun setClientMetricsUpdatePeriodInSecs(interval: Int) {
            clientMetricsUpdatePeriodInSecs = interval
        }

        /**
         * Evaluated on first access and then cached for the life of the process. The
         * SessionManager context must exist by then, and later changes to the flag are not seen;
         * false is passed as the default.
         */
        val isEuemMetricsFeatureEnabled: Boolean by lazy {
            val context: Context = SessionManager.getInstance().getContext()
            FeatureFlags.getInstance().getValue(context.getString(ResourceIds.euemMetricsFlagKey), false)
        }
    }
}
