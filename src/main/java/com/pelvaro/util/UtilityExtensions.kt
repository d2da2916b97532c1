package com.pelvaro.util

import org.json.JSONArray

/**
 * Converts the byte array to a hexadecimal string.
 */
fun ByteArray.getHexString(): String {
    // Bytes are written as two uppercase hex digits separated by spaces, e.g. {0x0A, 0xFF} gives
    // "0A FF". An empty array gives "".
    return joinToString(separator = " ") { byte ->
        "%02X".format(byte)
    }
}

/**
 * Generic extension to convert a List<String> to a JSONArray.
 */
fun List<String>.toJSONArray(): JSONArray {
    // Order is kept and duplicates are not removed. An empty list gives [].
    val jsonArray = JSONArray()
    for (url in this) {
        jsonArray.put(url)
    }
    return jsonArray
}
