/*
 * Provides one shared Moshi instance that maps Kotlin classes by reflection, reads and writes Date
 * as RFC 3339 strings with nulls allowed, and converts UUID to and from its string form.
 */
package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import java.util.Date
import java.util.UUID
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object Serializer {
    @JvmStatic
    val moshi: Moshi =
        Moshi
            .Builder()
            .add(KotlinJsonAdapterFactory())
            .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            .add(
                object {
                    @FromJson
                    fun fromJson(uuid: String) = UUID.fromString(uuid)

                    @ToJson
                    fun toJson(uuid: UUID) = uuid.toString()
                },
            ).build()
}
