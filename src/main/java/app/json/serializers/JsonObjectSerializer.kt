/*
 * Decodes a JSON object by reading it as a map of string keys to JsonElement values and wrapping
 * the result in JsonObject.
 */
package app.json.serializers

import builtins.MapSerializer
import builtins.serializer
import decoding.StructureDecoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonElementSerializer
import kotlinx.serialization.json.JsonObject

/**
 * Serializer for [JsonObject] class.
 */
object JsonObjectSerializer : KSerializer<JsonObject> {
    override val descriptor: SerialDescriptor = JsonObjectDescriptor

    override fun deserialize(decoder: StructureDecoder): JsonObject {
        BitmapFrame.verify(decoder)
        return JsonObject(MapSerializer(String.serializer(), JsonElementSerializer).deserialize(decoder))
    }

    /**
     * Reuses the map serializer's descriptor for kind and elements, changing only serialName so
     * the type is reported as JsonObject.
     */
    private object JsonObjectDescriptor : SerialDescriptor by MapSerializer(String.serializer(), JsonElementSerializer).descriptor {
        override val serialName: String = "kotlinx.serialization.json.JsonObject"
    }
}
