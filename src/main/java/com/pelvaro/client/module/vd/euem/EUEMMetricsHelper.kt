/*
 * Builds a JSON string of Android endpoint metrics read from MetricsUtilityHelper: network
 * interface type, link speed, signal strength, upstream and downstream throughput labelled as
 * KBPS, and memory usage. Country and endpoint IP are added only when EuemInfo reports the
 * IP/geo/ISP setting enabled. Each call clears and refills one map held by the object, so all
 * calls share that map.
 */
package com.pelvaro.client.module.vd.euem

import com.pelvaro.util.MetricsUtilityHelper
import com.google.gson.Gson

object EUEMMetricsHelper {
    private val metrics = mutableMapOf<String, Any>()

    private const val WorkSpaceType = "Workspace.Type"
    private const val NetworkInterfaceType = "Network.NetworkInterfaceType"
    private const val LinkSpeed = "Network.LinkSpeed"
    private const val SignalStrength = "Network.SignalStrength"
    private const val MaxThroughputBytesSent = "Network.MaxThroughputBytesSent"
    private const val MaxThroughputBytesRcvd = "Network.MaxThroughputBytesRcvd"
    private const val SpeedUnit = "Network.SpeedUnit"
    private const val AvgUsage = "RAM.AvgUsage"
    private const val Country = "Location.Country"
    private const val EndpointIP = "EndpointIP"


    fun newEndpointMetricsJSONString(): String {
        // Clearing first stops Country and EndpointIP from an earlier call appearing when the geo
        // setting is now off.
        metrics.clear()
        metrics[WorkSpaceType] = "Android"
        // A null transport type becomes an empty string, so this key is present in every result.
        metrics[NetworkInterfaceType] = MetricsUtilityHelper.transportType ?: ""
        metrics[LinkSpeed] = MetricsUtilityHelper.linkSpeed
        metrics[SignalStrength] = MetricsUtilityHelper.signalDbm
        metrics[MaxThroughputBytesSent] = MetricsUtilityHelper.upstreamKbps
        metrics[MaxThroughputBytesRcvd] = MetricsUtilityHelper.downstreamKbps
        metrics[SpeedUnit] = "KBPS"
        metrics[AvgUsage] = MetricsUtilityHelper.memoryUsagePercent
        if (EuemInfo.getIpGeoIspEnabled()) {
            metrics[Country] = MetricsUtilityHelper.countryCode
            metrics[EndpointIP] = MetricsUtilityHelper.ipAddress
        }
        return Gson().toJson(metrics)
    }
}
