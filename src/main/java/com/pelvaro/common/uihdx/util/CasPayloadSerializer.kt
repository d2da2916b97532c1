/*
 * Turns one Data into a Gson element chosen by its type tag, casting the held value to the
 * matching Kotlin type. For JSON values, the JSONObject's text is parsed again into a Gson tree.
 * Unknown tags, failed casts and any other exception all log and produce JsonNull. This lets a
 * whole payload map be written out without one bad entry stopping the rest.
 */
package com.pelvaro.common.uihdx.util

import com.pelvaro.cas.Data
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.json.JSONObject
import java.lang.reflect.Type
import com.pelvaro.util.LogFacade as AppLogger

class CasPayloadSerializer : JsonSerializer<Data> {
    override fun serialize(
        src: Data,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        try {
            return when (src.type) {
                // Each cast depends on the tag matching the value's runtime class. For example, a
                // Long stored under TYPE_INTEGER throws ClassCastException, which is caught below,
                // and that entry becomes JsonNull.
                Data.Type.TYPE_INTEGER -> JsonPrimitive(src.value as Int)
                Data.Type.TYPE_LONG -> JsonPrimitive(src.value as Long)
                Data.Type.TYPE_STRING -> JsonPrimitive(src.value as String)
                Data.Type.TYPE_FLOAT -> JsonPrimitive(src.value as Float)
                Data.Type.TYPE_DOUBLE -> JsonPrimitive(src.value as Double)
                Data.Type.TYPE_JSON -> JsonParser().parse((src.value as JSONObject).toString())
                Data.Type.TYPE_NULL -> JsonNull.INSTANCE
                else -> {
                    AppLogger.logError(
                        TAG,
                        "Unknown data type: ${src.type}",
                        )
                    JsonNull.INSTANCE
                }
            }
        } catch (e: ClassCastException) {
            AppLogger.logInfo(
                TAG,
                "ClassCastException while serializing type ${src.type}: ${e.message}",
            )
        } catch (e: Exception) {
            AppLogger.logInfo(
                TAG,
                "Exception while serializing type ${src.type}: ${e.message}",
            )
        }
        // This line is reached only after one of the catches above has logged the failure.
        return JsonNull.INSTANCE
    }

    companion object {
        const val TAG: String = "CasPayloadSerializer"
    }
}
