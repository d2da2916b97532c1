/*
 * Models the 8 byte header that starts each app protection packet. createFromStream reads it from
 * a VirtualStream, and serialize writes it into a byte array. Both use the same field order: byte
 * count, command, flags and execution context.
 */
package com.pelvaro.client.module.vd.appp

import com.pelvaro.client.module.vd.ArrayWriter
import com.pelvaro.client.module.wd.VirtualStream
import java.io.EOFException

/**
 * Appp Policy Header
 */
class ApppHeader(
        var byteCount: Int = 0,
        var command: Int = 0,
        var flagsBitMask: Int = 0,
        var executionContext: UInt = 0u
) {

    companion object {
        @Throws(EOFException::class)
        fun createFromStream(vStream: VirtualStream): ApppHeader {
            // Fields are read in wire order, taking 2, 1, 1 and then 4 bytes, and EOFException is
            // declared for a stream that runs short.
            return ApppHeader(vStream.readUInt2(), vStream.readUInt1(), vStream.readUInt1(), vStream.readUInt4().toUInt())
        }

        @JvmStatic
        fun sizeOf(): Int {
            // 2 + 1 + 1 + 4 adds up to 8 bytes, the span that serialize writes.
            return Short.SIZE_BYTES + Byte.SIZE_BYTES * 2 + Int.SIZE_BYTES
        }
    }

    /**
     * Each ArrayWriter call takes the current index and returns the index for the next field, and
     * the last one is returned so the caller can go on writing after the header.
     */
    fun serialize(packet: ByteArray, offset: Int) : Int {
        var i = offset
        i = ArrayWriter.writeInt2(packet, i, byteCount)
        i = ArrayWriter.writeByte(packet, i, command)
        i = ArrayWriter.writeByte(packet, i, flagsBitMask)
        // toInt keeps the same 32 bits, so a context above Int.MAX_VALUE becomes a negative Int.
        i = ArrayWriter.writeInt4(packet, i, executionContext.toInt())
        return i
    }
}
