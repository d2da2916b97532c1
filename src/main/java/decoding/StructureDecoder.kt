/*
 * Declares how single values are read: primitives, strings, a not-null mark before nullable
 * values, and inline values. beginStructure opens a structure and returns an ElementDecoder for
 * its elements.
 */
package decoding

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor

public interface StructureDecoder {

    /**
     * Reports whether a non-null value follows.
     */
    public fun decodeNotNullMark(): Boolean

    public fun decodeNothing(): Nothing?

    public fun decodeBoolean(): Boolean
    public fun decodeByte(): Byte
    public fun decodeShort(): Short
    public fun decodeInt(): Int
    public fun decodeLong(): Long
    public fun decodeFloat(): Float
    public fun decodeDouble(): Double
    public fun decodeChar(): Char
    public fun decodeString(): String

    public fun decodeInline(descriptor: SerialDescriptor): StructureDecoder

    /**
     * By default this decoder is handed to the deserializer, which then drives the reads itself.
     */
    public fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T = deserializer.deserialize(this)

    public fun beginStructure(descriptor: SerialDescriptor): ElementDecoder

}
