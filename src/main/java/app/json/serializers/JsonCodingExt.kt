package app.json.serializers

import kotlinx.serialization.json.internal.f_2

/**
 * Returns the internal data held by this [JsonFormat].
 */
fun JsonFormat.toJsonDecoder(): f_2 = internalData()
