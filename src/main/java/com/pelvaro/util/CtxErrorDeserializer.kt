/*
 * Builds a CtxError from a JSON object. A missing domain or description becomes an empty string, a
 * missing code becomes 0 and missing userInfo becomes an empty map. userInfo values are normalised
 * so that integer-like numbers and strings become Int.
 */
package com.pelvaro.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CtxErrorDeserializer: JsonDeserializer<CtxError> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CtxError {
        // asJsonObject throws if the top-level JSON is not an object.
        val jsonObject = json.asJsonObject

        val domain = if (jsonObject.has("domain")) jsonObject.get("domain").asString else ""
        val code = if (jsonObject.has("code")) jsonObject.get("code").asInt else 0
        val description = if (jsonObject.has("description")) jsonObject.get("description").asString else ""

        val userInfo = if (jsonObject.has("userInfo")) {
            val userInfoObj = jsonObject.getAsJsonObject("userInfo")
            userInfoObj.entrySet().associate { (key, value) ->
                val obj = when {
                    value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> {
                        // whole numbers are stored as Int, others keep their Number value
                        val number = value.asJsonPrimitive.asNumber
                        // E.g. 3.0 becomes Int 3, while 2.5 keeps its Number value.
                        if (number.toDouble() == number.toInt().toDouble()) number.toInt() else number
                    }
                    value.isJsonPrimitive && value.asJsonPrimitive.isString -> {
                        // if we have a string representation of an integer, we'll go ahead and deser it as int, otherwise return the string value
                        val str = value.asString
                        // E.g. "42" becomes Int 42, while "4.2" or "abc" stays a String.
                        str.toIntOrNull() ?: str
                    }
                    else -> context.deserialize<Any>(value, Any::class.java)
                }
                key to obj
            }
        } else {
            emptyMap()
        }

        return CtxError(domain, code, userInfo, description)
    }
}
