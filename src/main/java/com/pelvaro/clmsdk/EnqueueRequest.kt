/*
 * Holds seven string values as an immutable data class with value equality; only telemetryData may
 * be null.
 */
package com.pelvaro.clmsdk

data class EnqueueRequest @JvmOverloads constructor(
    val zalbeLiaPath: String,
    val resourceKey: String,
    val deviceId: String,
    val transactionId: String,
    val launchPref: String,
    val offlineStatus: String,
    val telemetryData: String?,
)
