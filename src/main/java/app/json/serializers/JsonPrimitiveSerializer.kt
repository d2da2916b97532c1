/*
 * Decodes a JsonPrimitive by reading the next value as a whole JsonElement and then checking its
 * type.
 */
package app.json.serializers

import decoding.StructureDecoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.internal.JsonDecodingException

/**
 * Serializer for [JsonPrimitive] class.
 */
object JsonPrimitiveSerializer : KSerializer<JsonPrimitive> {
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("kotlinx.serialization.json.JsonPrimitive", PrimitiveKind.STRING)

    override fun deserialize(decoder: StructureDecoder): JsonPrimitive {
        // The full element is read before the check, so an object or array input is consumed
        // whole. It is then rejected, with its class and text in the message.
        val element = BitmapFrame.asJsonDecoder(decoder).decodeJsonElement()
        if (element !is JsonPrimitive)
            throw JsonDecodingException(-1, "Unexpected JSON element, expected JsonPrimitive, had ${element::class}", element.toString())

        return element
    }
}
