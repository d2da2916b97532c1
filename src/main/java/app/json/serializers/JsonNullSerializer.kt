/*
 * Decodes the JSON null literal into the JsonNull singleton and rejects any other value.
 */
package app.json.serializers

import decoding.StructureDecoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.internal.JsonDecodingException

/**
 * Serializer for [JsonNull] class.
 * Simply checks that element is `null` and throws [JsonDecodingException] otherwise.
 */
object JsonNullSerializer : KSerializer<JsonNull> {
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("kotlinx.serialization.json.JsonNull", SerialKind.ENUM)

    override fun deserialize(decoder: StructureDecoder): JsonNull {
        BitmapFrame.verify(decoder)
        // decodeNotNullMark returns false only when the decoder sees a null, and decodeNothing
        // then consumes it. Any non-null input, such as 0, falls through to the exception.
        if (!decoder.decodeNotNullMark()) {
            decoder.decodeNothing()
            return JsonNull
        }
        throw JsonDecodingException("Expected 'null' literal")
    }
}
