/*
 * Gson-serialized trace entry; the functionality property is written under the JSON name
 * "category".
 */
package com.pelvaro.client.Receiver.util

import com.google.gson.annotations.SerializedName
data class WSUITraceLog(
    @SerializedName("traceMessage") val traceMessage: String,
    @SerializedName("logLevel") val logLevel: String? = null,
    @SerializedName("category") val functionality: String? = null,
)
