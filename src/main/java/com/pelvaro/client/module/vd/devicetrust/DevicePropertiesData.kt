/*
 * Immutable payload describing a device and its client for a properties message; every change list
 * defaults to empty and multihopCount defaults to zero.
 */
package com.pelvaro.client.module.vd.devicetrust

import java.util.ArrayList

data class DevicePropertiesData(
    val deviceName: String,
    val deviceId: String,
    val deviceOS: String,
    val clientVersion: String,
    val multihopCount: Int = 0,
    val updated: List<List<String>> = ArrayList(),
    val removed: List<List<String>> = ArrayList(),
    val remaining: List<String> = emptyList(),
    val errors: List<List<String>> = ArrayList(),
    val timings: List<List<String>> = ArrayList()
)
