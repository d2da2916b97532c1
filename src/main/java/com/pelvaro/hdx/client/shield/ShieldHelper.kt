/*
 * Turns a shield-info JSON string into lease-launch state and reports launch milestones to
 * AnalyticsTracker and TapAnalytics. setShieldInfo validates the JSON, copies it into one private
 * LeaseLaunchInfo, sets the lease-launch flag and at once reports the CLXMTP pass. The read-only
 * properties and every report method read that same object. reportSessionFailure and
 * reportLogonSuccess each track an event and then send a lease resolution through
 * sendLeaseResolution. Before setShieldInfo succeeds, all values are the LeaseLaunchInfo defaults.
 */
package com.pelvaro.hdx.client.shield

import app.analytics.AnalyticsTracker
import com.pelvaro.hdx.client.ClientUtil
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.TapEventName
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.TimeUnit

class ShieldHelper {
    /**
     * Only setShieldInfo writes this object, and it writes the fields in place; nothing in this
     * class sets leaseLaunch back to false.
     */
    private val leaseLaunchInfo: LeaseLaunchInfo = LeaseLaunchInfo()
    var sessionTag: String? = null

    /**
     * Holder idiom: INSTANCE is created when this holder is first initialized, which happens on
     * the first read of instance.
     */
    private object SingletonHolder {
        val INSTANCE = ShieldHelper()
    }

    val isLeaseLaunch: Boolean
        get() = leaseLaunchInfo.leaseLaunch

    val endpointPublicKey: String
        get() = leaseLaunchInfo.endpointPublicKey

    val gatewayConnectionTicket: String?
        get() = leaseLaunchInfo.gatewayConnectionTicket

    val transactionId: String
        get() = leaseLaunchInfo.transactionId

    val resolutionType: String
        get() = leaseLaunchInfo.resolutionType

    val launchType: String
        get() = leaseLaunchInfo.launchType

    /**
     * Gives "Connection Leasing" once setShieldInfo has finished its assignments, otherwise "ICA".
     */
    val launchMode: String
        get() = if (isLeaseLaunch) {
            CONNECTION_LEASING
        } else ICA

    /**
     * Keeps only the minutes within the hour, the seconds and the milliseconds. For example,
     * 3,723,456 ms gives 3723 s and 456 ms, and 3723 / 60 % 60 = 2 minutes, so the result is
     * "02m:03s:456ms"; whole hours are dropped.
     */
    private fun formatDuration(millis: Long): String {
        var tempMillis = millis
        val seconds = tempMillis / 1000
        tempMillis %= 1000
        val minutes = seconds / 60 % 60
        return String.format("%02dm:%02ds:%03dms", minutes, seconds % 60, tempMillis)
    }

    /**
     * Formats clxmtpTime as a millisecond duration for AnalyticsTracker, and sends a success
     * status with the VSR status to TapAnalytics.
     */
    fun reportClxmtpPass() {
        val map = HashMap<String, String>(4)
        val clxmtpTimeFormatted = formatDuration(leaseLaunchInfo.clxmtpTime)
        map[TRANSACTION_ID] = leaseLaunchInfo.transactionId
        map[OPERATION_TIME] = clxmtpTimeFormatted
        map[CONNECTIONLEASE_HOST_TYPE] = leaseLaunchInfo.connectionType
        map[VSR_STATUS] = leaseLaunchInfo.vsrStatus
        AnalyticsTracker.getInstance().trackEvent(CLXMTP_PASS, map)
        val properties = JSONObject()
        properties.put(TRANSACTION_ID, leaseLaunchInfo.transactionId)
        properties.put(STATUS, "success")
        properties.put(VSR, leaseLaunchInfo.vsrStatus)
        TapAnalytics.sendEventWithObject(TapEventName.FEATURE_HOSTCORE_SERVICE_CONTINUITY_CLXMTP, properties)
    }

    fun reportSessionLaunch() {
        val map = HashMap<String, String>(6)
        // setShieldInfo stores the start time in milliseconds, so this difference is the elapsed
        // milliseconds; toMillis on a millisecond value returns it unchanged. If the start time is
        // still 0, the latency equals the current epoch time.
        val connLeaseLaunchLatency = TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis()) - leaseLaunchInfo.connLeaseLaunchStartTime
        val connLeaseLaunchLatencyFormatted = formatDuration(connLeaseLaunchLatency)
        map[CLOUD_OFFLINE] = leaseLaunchInfo.cloudOffline
        map[LAUNCH_PREFERENCE] = leaseLaunchInfo.launchPreference
        map[TRANSACTION_ID] = leaseLaunchInfo.transactionId
        map[CONNECTIONLEASE_LAUNCH] = leaseLaunchInfo.connLeaseLaunch
        map[OPERATION_TIME] = connLeaseLaunchLatencyFormatted
        map[SESSION_TYPE] = leaseLaunchInfo.resourceType
        AnalyticsTracker.getInstance().trackEvent(SESSION_LAUNCH, map)
    }

    /**
     * Sends the caller's error code with the launch context, then sends a "failed" lease
     * resolution.
     */
    fun reportSessionFailure(errorCode: String) {
        val map = HashMap<String, String>(4)
        map[CLOUD_OFFLINE] = leaseLaunchInfo.cloudOffline
        map[LAUNCH_PREFERENCE] = leaseLaunchInfo.launchPreference
        map[TRANSACTION_ID] = leaseLaunchInfo.transactionId
        map[FAILURE_REASON] = errorCode
        AnalyticsTracker.getInstance().trackEvent(SESSION_FAIL, map)
        sendLeaseResolution(FAILED)
    }

    /**
     * This is the success counterpart of reportSessionFailure: it adds the lease-launch label and
     * session type, then sends a "success" lease resolution.
     */
    fun reportLogonSuccess() {
        val map = HashMap<String, String>(5)
        map[CLOUD_OFFLINE] = leaseLaunchInfo.cloudOffline
        map[LAUNCH_PREFERENCE] = leaseLaunchInfo.launchPreference
        map[TRANSACTION_ID] = leaseLaunchInfo.transactionId
        map[CONNECTIONLEASE_LAUNCH] = leaseLaunchInfo.connLeaseLaunch
        map[SESSION_TYPE] = leaseLaunchInfo.resourceType
        AnalyticsTracker.getInstance().trackEvent(SESSION_LAUNCH_PASS, map)
        sendLeaseResolution("success")
    }

    /**
     * reportSessionFailure passes "failed" and reportLogonSuccess passes "success"; the status is
     * sent unchanged.
     */
    fun sendLeaseResolution(status: String) {
        val properties = JSONObject()
        properties.put(TRANSACTION_ID, leaseLaunchInfo.transactionId)
        properties.put(STATUS, status)
        TapAnalytics.sendEventWithObject(TapEventName.FEATURE_HOSTCORE_SERVICE_CONTINUITY_LEASE_RESOLUTION, properties)
    }

    /**
     * Every listed key must be present with a non-empty string value. A missing key raises
     * JSONException, which is rethrown as IllegalStateException.
     */
    fun setShieldInfo(shieldInfo: String) {
        try {
            val info = JSONObject(shieldInfo)

            val valuesToValidate =
                listOf(
                    "EndPointPublicKey",
                    "TransactionId",
                    "customerId",
                    "cloudOffline",
                    "resourceType",
                    "launchPreference",
                    "connLeaseLaunchStartTime",
                    "clxmtpTime",
                    "connectionType",
                    "resolutionType",
                    "launchType",
                    "vsrStatus"
                )

            // Validation runs before any assignment, so a missing or empty key throws while
            // leaseLaunchInfo is still unchanged.
            valuesToValidate.forEach {
                info.getNonEmptyValue(it)
            }

            leaseLaunchInfo.endpointPublicKey = info.getString("EndPointPublicKey")
            leaseLaunchInfo.transactionId = info.getString("TransactionId")
            leaseLaunchInfo.customerId = info.getString("customerId")
            leaseLaunchInfo.cloudOffline = info.getString("cloudOffline")
            leaseLaunchInfo.resourceType = info.getString("resourceType")
            leaseLaunchInfo.launchPreference = info.getString("launchPreference")
            // The JSON gives seconds, and multiplying by 1000 gives the milliseconds that
            // reportSessionLaunch subtracts from now; for example, "1500" becomes 1,500,000. A
            // non-numeric value throws NumberFormatException, which the JSONException handler does
            // not catch.
            leaseLaunchInfo.connLeaseLaunchStartTime = info.getString("connLeaseLaunchStartTime").toLong() * 1000
            leaseLaunchInfo.clxmtpTime = info.getString("clxmtpTime").toLong()
            leaseLaunchInfo.connectionType = info.getString("connectionType")
            leaseLaunchInfo.resolutionType = info.getString("resolutionType")
            leaseLaunchInfo.launchType = info.getString("launchType")
            leaseLaunchInfo.vsrStatus = info.getString("vsrStatus")

            // GatewayConnectionTicket is optional and is not validated. If it is present, the NGS
            // launch label is chosen; if it is absent, the connector label is chosen.
            if (info.has("GatewayConnectionTicket")) {
                leaseLaunchInfo.gatewayConnectionTicket = info.getString("GatewayConnectionTicket")
                leaseLaunchInfo.connLeaseLaunch = CONNECTIONLEASE_ICALAUNCH_WITH_NGS_AFTER_CLXMTP
            } else {
                leaseLaunchInfo.connLeaseLaunch = CONNECTIONLEASE_ICALAUNCH_WITH_CONNECTOR_AFTER_CLXMTP
            }

            // Set the flag last, after all validations are done
            leaseLaunchInfo.leaseLaunch = true
            // Runs on each successful call, using the values just assigned.
            reportClxmtpPass()
        } catch (e: JSONException) {
            throw IllegalStateException("Failed to extract shieldInfo json string. Error message : $e")
        }
    }

    /**
     * When ClientUtil.isNullOrEmpty accepts the value, this throws IllegalStateException directly;
     * that exception is not a JSONException, so setShieldInfo does not wrap it.
     */
    private fun JSONObject.getNonEmptyValue(key: String): String {
        val value = getString(key)
        if (ClientUtil.isNullOrEmpty(value)) {
            throw IllegalStateException("Value of $key is empty in shieldInfo")
        }

        return value
    }

    /**
     * These are the event names and property keys sent to AnalyticsTracker and TapAnalytics, so
     * changing a value changes what the analytics receive.
     */
    companion object {
        private const val CLXMTP_PASS = "CL_Clxmtp_Pass"
        private const val SESSION_FAIL = "CL_Hdx_Session_Fail"
        private const val SESSION_LAUNCH = "HDX_Session_Launch"
        private const val SESSION_LAUNCH_PASS = "HDX_Session_Launch_Logon_Pass"
        private const val CLOUD_OFFLINE = "Cloud_Offline"
        private const val LAUNCH_PREFERENCE = "Launch_Preference"
        private const val TRANSACTION_ID = "transactionId"
        private const val CONNECTIONLEASE_LAUNCH = "Connectionlease_Launch"
        private const val CONNECTIONLEASE_HOST_TYPE = "Connectionlease_Host_Type"
        private const val FAILURE_REASON = "Failure_Reason"
        private const val SESSION_TYPE = "Session_Type"
        private const val CONNECTIONLEASE_ICALAUNCH_WITH_NGS_AFTER_CLXMTP = "ICALaunchWithNgsAfterClxmtp"
        private const val CONNECTIONLEASE_ICALAUNCH_WITH_CONNECTOR_AFTER_CLXMTP = "ICALaunchWithConnectorAfterClxmtp"
        private const val STATUS = "status"
        private const val FAILED = "failed"
        private const val OPERATION_TIME = "Operation_Time"
        private const val VSR_STATUS = "Vsr_Status"
        private const val VSR = "vsr"
        private const val CONNECTION_LEASING = "Connection Leasing"
        private const val ICA = "ICA"

        @JvmStatic
        val instance: ShieldHelper
            get() = SingletonHolder.INSTANCE
    }
}
