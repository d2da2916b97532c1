package com.pelvaro.client.module.vd

/**
 * A capability of a virtual channel as it goes on the wire: it knows its size and writes itself
 * (header included) into a buffer.
 */
abstract class WireCap {

    /** The number of bytes serialize writes. */
    abstract val size: Int

    /**
     * Writes this capability at offset.
     *
     * @return the offset just past the written bytes.
     */
    abstract fun serialize(buffer: ByteArray, offset: Int): Int
}
