/*
 * Converts a list of strings into an org.json JSONArray in list order.
 */
package com.pelvaro.util

import org.json.JSONArray

fun List<String>.toJsonArray(): JSONArray {
    val array = JSONArray()
    forEach { array.put(it) }
    return array
}
