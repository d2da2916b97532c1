/*
 * Gathers session-logon telemetry values into the shared euemMetrics map and writes them into ICA
 * file text as a [SESSION_LAUNCH_TELEMETRY] section of key=value lines. Values arrive either from
 * a profile's own telemetry section or from the setters. The setters only add or overwrite
 * entries, so clearPreviousmetricSetLaunchTypeMetric is the call that starts a fresh set.
 * writeEuemMetricsToIca works on whatever map it is given and leaves the map unchanged.
 */
package com.pelvaro.client.module.vd.euem

import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.util.LogFacade

object EuemUtils {

    /**
     * Keyed by the SessionLogon.* names below. Values are stored as strings, including the launch
     * type's enum name.
     */
    val euemMetrics = HashMap<String, String>()
    val metric_key_Launch_Type = "SessionLogon.LaunchType"
    val metric_key_RLCT = "SessionLogon.RLCT"
    val metric_key_IFDT = "SessionLogon.IFDT"
    val metric_key_IFCT = "SessionLogon.IFCT"
    val metric_key_IFET = "SessionLogon.IFET"
    val metric_key_HCRT = "SessionLogon.HCRT"
    val metric_key_HCET = "SessionLogon.HCET"
    val SessionTelemetryIcakeyword = "SESSION_LAUNCH_TELEMETRY"

    /**
     * Copies LaunchType, RLCT, IFDT and IFCT from the profile's user-scoped
     * SESSION_LAUNCH_TELEMETRY section. Only keys the profile actually holds are copied. The map
     * is not cleared first, so existing entries for absent keys stay.
     */
    fun readEuemPrelaunchMetrics(profile: Profile) {
        LogFacade.logVerbose("euem logon ica string" , "$profile")
        // With the feature disabled nothing is read and the map is left as it was.
        if (EuemInfo.isEuemMetricsFeatureEnabled) {
            if (profile.getProperty(Profile.ProfileValues.key("user", SessionTelemetryIcakeyword, metric_key_Launch_Type)) != null) {
                euemMetrics.put(metric_key_Launch_Type, profile.getProperty(Profile.ProfileValues.key("user", SessionTelemetryIcakeyword, metric_key_Launch_Type)))
            }
            if (profile.getProperty(Profile.ProfileValues.key("user", SessionTelemetryIcakeyword, metric_key_RLCT)) != null) {
                euemMetrics.put(metric_key_RLCT, profile.getProperty(Profile.ProfileValues.key("user", SessionTelemetryIcakeyword, metric_key_RLCT)))
            }
            if (profile.getProperty(Profile.ProfileValues.key("user", SessionTelemetryIcakeyword, metric_key_IFDT)) != null) {
                euemMetrics.put(metric_key_IFDT, profile.getProperty(Profile.ProfileValues.key("user", SessionTelemetryIcakeyword, metric_key_IFDT)))
            }
            if (profile.getProperty(Profile.ProfileValues.key("user", SessionTelemetryIcakeyword, metric_key_IFCT)) != null) {
                euemMetrics.put(metric_key_IFCT, profile.getProperty(Profile.ProfileValues.key("user", SessionTelemetryIcakeyword, metric_key_IFCT)))
            }
        }
    }

    /**
     * Drops every earlier metric, then records the launch type by enum name, e.g.
     * "Browser_Protocol_Handler".
     */
    fun clearPreviousmetricSetLaunchTypeMetric(launchType: LaunchType){
        euemMetrics.clear()
        euemMetrics.put(metric_key_Launch_Type, launchType.toString())
    }

    fun setRLCTMetric(timeStamp: String){
        euemMetrics.put(metric_key_RLCT, timeStamp)
    }

    fun setIFDTMetric(timeStamp: String){
        euemMetrics.put(metric_key_IFDT, timeStamp)
    }

    fun setIFCTMetric(timeStamp: String){
        euemMetrics.put(metric_key_IFCT, timeStamp)
    }

    /**
     * Returns the text unchanged when the map is empty or the section header is already present.
     * Otherwise it appends the header and one line per entry. For example, {SessionLogon.RLCT=123}
     * on text without the section adds "[SESSION_LAUNCH_TELEMETRY]\nSessionLogon.RLCT=123\n". Line
     * order follows HashMap iteration, not insertion.
     */
    fun writeEuemMetricsToIca(metrics: HashMap<String, String>, icaFile: String): String {
        var iniData = icaFile
        if (!metrics.isEmpty()) {
            val sb = StringBuilder(iniData)
            val sessionTelemetrySection = "[" + SessionTelemetryIcakeyword + "]\n"
            // An existing section suppresses all writing, so values already in the file are kept
            // and not duplicated.
            if (iniData.indexOf(sessionTelemetrySection) == -1) {
                sb.append(sessionTelemetrySection)
                for (key in metrics.keys) {
                    sb.append(key)
                    sb.append("=")
                    sb.append(metrics[key])
                    sb.append("\n")
                }
                iniData = sb.toString()
            }
        }
        return iniData
    }

    enum class LaunchType {
        Native_Application, Browser_ICA_File_Download, Browser_Protocol_Handler
    }
}
