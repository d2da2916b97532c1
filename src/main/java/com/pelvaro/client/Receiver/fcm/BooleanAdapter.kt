/*
 * Moshi adapter for a JSON integer flag: 0 or null read as false and any other number as true;
 * writing gives 1 or 0.
 */
package com.pelvaro.client.Receiver.fcm

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

object BooleanAdapter {
    @FromJson
    fun fromJson(isHeartsMessage: Int?): Boolean = if (isHeartsMessage == 0 || isHeartsMessage == null) {
        false
    } else {
        true
    }

    @ToJson
    fun toJson(isHeartsMessage: Boolean?): Int = if (isHeartsMessage == true) {
        1
    } else {
        0
    }
}
