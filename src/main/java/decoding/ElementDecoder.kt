/*
 * Declares the per-element side of decoding once a structure is open: the caller asks for element
 * indexes, reads each element by descriptor and index, and closes the structure with endStructure.
 * StructureDecoder.beginStructure returns this interface, and decodeStructureElement returns a
 * StructureDecoder for a nested element. Walking nested data therefore alternates between the two
 * interfaces.
 */
package decoding

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.modules.SerializersModule

public interface ElementDecoder {
    /**
     *  Returns the [SerializersModule] of this decoder.
     */
    public val serializersModule: SerializersModule

    public fun endStructure(descriptor: SerialDescriptor): Unit

    /**
     * The default of -1 reports that no elements remain; kotlinx.serialization uses the same value
     * for DECODE_DONE.
     */
    public fun decodeElementIndex(descriptor: SerialDescriptor): Int = -1

    /**
     * Declares the element count for collection descriptors.
     */
    public fun decodeCollectionSize(descriptor: SerialDescriptor): Int

    public fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char
    public fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String
    public fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int
    public fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long
    public fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte
    public fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short
    public fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float
    public fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double
    public fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean

    /**
     * previousValue defaults to null when no earlier value is given.
     */
    public fun <T> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T>,
        previousValue: T? = null
    ): T

    public fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T?>,
        previousValue: T?
    ): T?

    public fun decodeSequentially(): Boolean = false

    /**
     * Returns a StructureDecoder for the element at index, for values that are read as a whole
     * rather than field by field.
     */
    public fun decodeStructureElement(descriptor: SerialDescriptor, index: Int): StructureDecoder

}
