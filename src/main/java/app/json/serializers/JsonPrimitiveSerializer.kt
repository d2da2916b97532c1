package app.json.serializers

import decoding.StructureDecoder
import kotlinx.serialization.a_2
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.e_2
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.internal.h_2

/**
 * Serializer for [JsonPrimitive] class.
 */
object JsonPrimitiveSerializer : a_2<JsonPrimitive> {
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("kotlinx.serialization.json.JsonPrimitive", e_2.i_2)

    override fun deserialize(decoder: StructureDecoder): JsonPrimitive {
        // Reads one whole element, then rejects objects and arrays with an error naming the
        // element's class and text.
        val element = BitmapFrame.asJsonDecoder(decoder).decodeJsonElement()
        if (element !is JsonPrimitive)
            throw h_2.d(-1, "Unexpected JSON element, expected JsonPrimitive, had ${element::class}", element.toString())

        return element
    }
}
