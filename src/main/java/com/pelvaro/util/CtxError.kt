/*
 * Holds an error's domain, code, user info map and description, and parses them from JSON with
 * Gson through CtxErrorDeserializer.
 */
package com.pelvaro.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName

data class CtxError(
    @SerializedName("domain") val domain: String,
    @SerializedName("code") val code: Int,
    @SerializedName("userInfo") val userInfo: Map<String, Any>,
    @SerializedName("description") val description: String
) {
    companion object {
        @Throws(JsonSyntaxException::class)
        fun fromJson(jsonString: String): CtxError {
            // Blank input, including whitespace only, is rejected up front with the same exception
            // type Gson uses for malformed JSON.
            if (jsonString.isBlank()) {
                throw JsonSyntaxException("Input JSON string is empty or null")
            }
            val gson = GsonBuilder().registerTypeAdapter(CtxError::class.java, CtxErrorDeserializer()).create()
            return gson.fromJson(jsonString, CtxError::class.java)
        }
    }
}
