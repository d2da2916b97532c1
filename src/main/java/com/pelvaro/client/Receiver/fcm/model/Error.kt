/*
 * Carries an error's required detail and type, plus an optional string-to-string parameter map.
 */
package com.pelvaro.client.Receiver.fcm.model

data class Error(
    val detail: String,
    val type: String,
    val parameters: Map<String, String>? = null
)
