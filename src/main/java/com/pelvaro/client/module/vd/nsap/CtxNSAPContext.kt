/*
 * Copies a received NSAP packet's header and JSON bytes into a reply packet with command 129,
 * writes a packet into a byte array as a fixed 12-byte header followed by its JSON bytes, and
 * reads the 8-byte header part back from a VirtualStream. A feature-flag check, whose flag name
 * comes from app resources, sits alongside these helpers.
 */
package com.pelvaro.client.module.vd.nsap

import com.pelvaro.client.module.vd.ArrayWriter
import com.pelvaro.client.module.vd.nsap.packet.CtxNsapPacket
import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.client.sessionmanager.SessionManager
import audio.FeatureFlags
import java.io.EOFException
import app.resources.ResourceIds

fun constructEchoPacket(nsapPacket: CtxNsapPacket): CtxNsapPacket {
    val echoPacket = CtxNsapPacket()
    // command id of the echo packet
    echoPacket.nsapHeader.command = 129
    echoPacket.nsapHeader.flagsBitMask = nsapPacket.nsapHeader.flagsBitMask
    echoPacket.nsapHeader.executionContext = nsapPacket.nsapHeader.executionContext
    echoPacket.nsapHeader.byteCount = nsapPacket.nsapHeader.byteCount
    echoPacket.jsonDataOffset = nsapPacket.jsonDataOffset
    echoPacket.jsonDataByteCount = nsapPacket.jsonDataByteCount
    // The reply buffer is sized by the declared JSON byte count, not the source array. If the
    // source is shorter, the tail stays zero. If it is longer, the extra bytes are dropped; for
    // example, a count of 4 with a 6-byte source copies 4 bytes.
    echoPacket.jsonData = ByteArray(echoPacket.jsonDataByteCount)
    val copyCount = minOf(nsapPacket.jsonData.size, echoPacket.jsonData.size)
    for (i in 0 until copyCount) {
        echoPacket.jsonData[i] = nsapPacket.jsonData[i]
    }
    return echoPacket
}

fun parseEchoPacketToWireData(nsapPac: CtxNsapPacket): ByteArray {
    // header: byteCount(2) + command(1) + flags(1) + context(4) + jsonOffset(2) + jsonByteCount(2)
    val headerSize = 12
    // The buffer is never smaller than the header, so the header writes cannot overrun. A
    // byteCount of 8 still gives a 12-byte array, while the byteCount field itself is written as
    // 8.
    val wireDataToSend = ByteArray(maxOf(nsapPac.nsapHeader.byteCount, headerSize))
    var offset = 0
    offset = ArrayWriter.writeInt2(wireDataToSend, offset, nsapPac.nsapHeader.byteCount)
    offset = ArrayWriter.writeByte(wireDataToSend, offset, nsapPac.nsapHeader.command)
    offset = ArrayWriter.writeByte(wireDataToSend, offset, nsapPac.nsapHeader.flagsBitMask)
    offset = ArrayWriter.writeInt4(wireDataToSend, offset, nsapPac.nsapHeader.executionContext)

    offset = ArrayWriter.writeInt2(wireDataToSend, offset, nsapPac.jsonDataOffset)
    offset = ArrayWriter.writeInt2(wireDataToSend, offset, nsapPac.jsonDataByteCount)

    // JSON bytes go straight after the header at offset 12, capped by the declared count, the real
    // array length and the space left. With byteCount 20 and 30 JSON bytes declared and present,
    // only 8 bytes are written.
    val jsonCount = minOf(nsapPac.jsonDataByteCount, nsapPac.jsonData.size, wireDataToSend.size - offset)
    for (i in 0 until jsonCount) {
        offset = ArrayWriter.writeByte(wireDataToSend, offset, nsapPac.jsonData[i])
    }
    return wireDataToSend
}

@Throws(EOFException::class)
fun parseNSAPHeaderFromWire(nsapVstream: VirtualStream): CtxNsapPacket {
    val nsapPacket = CtxNsapPacket()
    nsapPacket.nsapHeader.byteCount = nsapVstream.readInt2()
    nsapPacket.nsapHeader.command = nsapVstream.readUInt1()
    nsapPacket.nsapHeader.flagsBitMask = nsapVstream.readUInt1()
    nsapPacket.nsapHeader.executionContext = nsapVstream.readInt4()
    return nsapPacket
}

fun isNSAPEnabledInFeatureFlag(): Boolean {
    // The flag defaults to false when unknown. The `!!` throws if the lookup returns null, and the
    // flag name needs the SessionManager context to be available.
    return FeatureFlags.getInstance().IsFeatureEnabled(
        SessionManager.getInstance().getContext().resources.getString(ResourceIds.nsapFeatureFlag),
        false
    )!!
}
