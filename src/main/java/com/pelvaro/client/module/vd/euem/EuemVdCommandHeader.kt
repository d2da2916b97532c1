/*
 * Reads and writes the four-byte header that precedes each channel command, which holds a 16-bit
 * byte count and the command id.
 */
package com.pelvaro.client.module.vd.euem

import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.hdx.client.util.LittleEndianUtils
import java.io.ByteArrayOutputStream
import java.io.EOFException

class EuemVdCommandHeader private constructor(val byteCount: Int, val commandId: Int) {

    companion object {
        const val HEADER_SIZE: Int = 4

        @JvmStatic
        @Throws(EOFException::class)
        fun createFromStream(vStream: VirtualStream): EuemVdCommandHeader {
            // Argument order fixes the read order: byte count first, then command id, each read
            // with readUInt2; a stream that ends early surfaces as EOFException.
            return EuemVdCommandHeader(vStream.readUInt2(), vStream.readUInt2())
        }

        // 16-bit byte count, then the command id and a reserved zero byte
        @JvmStatic
        fun serialize(returnStream: ByteArrayOutputStream, byteCount: Int, commandId: Int) {
            LittleEndianUtils.writeInt16(returnStream, byteCount)
            returnStream.write(commandId)
            returnStream.write(0)
        }
    }
}
