/*
 * Builds a key-to-Data map from a Gson JSON object by converting each value to a plain type:
 * numbers become Double or Long, strings and booleans stay as they are, and nested objects become
 * org.json JSONObject values. Arrays and JSON null are logged and stored as an empty string. A
 * value that fails to convert is logged and its key is left out, while the other entries still go
 * in. If the input is not an object, or the outer block fails, the method returns whatever entries
 * it has gathered so far, which is an empty map for non-object input.
 */
package com.pelvaro.common.uihdx.util

import com.pelvaro.cas.Data
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import org.json.JSONObject
import java.lang.reflect.Type
import com.pelvaro.util.LogFacade as AppLogger

class CasPayloadDeserializer : JsonDeserializer<HashMap<String, Data>> {
    override fun deserialize(
        json: JsonElement, typeOfT: Type, context: JsonDeserializationContext
    ): HashMap<String, Data> {
        val map = HashMap<String, Data>()
        try {
            if (json.isJsonObject) {
                val obj = json.asJsonObject
                for ((key, value) in obj.entrySet()) {
                    val parsedValue: Any = try {
                        when {
                            value.isJsonPrimitive -> {
                                val primitive: JsonPrimitive = value.asJsonPrimitive
                                when {
                                    primitive.isNumber -> {
                                        val str = primitive.asString
                                        // The number's text form decides its type, for example
                                        // "3.5" becomes Double 3.5 and "42" becomes Long 42. Text
                                        // with no dot that toLong cannot read, such as an exponent
                                        // form or a value past the Long range, throws here, and
                                        // the inner catch drops that key.
                                        if (str.contains(".")) str.toDouble() else str.toLong()
                                    }

                                    primitive.isString -> primitive.asString
                                    primitive.isBoolean -> primitive.asBoolean
                                    else -> {
                                        AppLogger.logError(
                                            TAG,
                                            "Unhandled primitive type for key: $key"
                                        )
                                        // Falls back to the primitive's string form, so the key is
                                        // still kept.
                                        primitive.asString
                                    }
                                }
                            }

                            value.isJsonObject -> {
                                // The Gson object is written back to text and parsed again by
                                // org.json, so the resulting Data holds a JSONObject, which is the
                                // form the serializer's JSON branch casts to.
                                JSONObject(value.toString())
                            }

                            else -> {
                                // Arrays and JSON null reach this branch, and the key is still
                                // stored with an empty string.
                                AppLogger.logError(
                                    TAG,
                                    "Unhandled element type for key: $key"
                                )
                                ""
                            }
                        }
                    } catch (inner: Exception) {
                        AppLogger.logThrowable(
                            TAG,
                            "Failed to parse value for key: $key",
                            inner
                        )
                        // Only this key is skipped, and the loop goes on with the remaining
                        // entries.
                        continue
                    }

                    val inst = Data(parsedValue)
                    map[key] = inst
                }
            } else {
                AppLogger.logError(
                    TAG,
                    "Expected JsonObject but got: ${json::class.java.simpleName}"
                )
            }
        } catch (e: Exception) {
            AppLogger.logThrowable(
                TAG,
                "Exception during deserialization",
                e
            )
        }
        // The map may be partial when a key was skipped or when the outer catch ran.
        return map
    }

    companion object {
        const val TAG: String = "CasPayloadDeserializer"
    }
}
