/*
 * Pairs a header with JSON bytes; jsonData throws if read before assignment.
 */
package com.pelvaro.client.module.vd.nsap.packet

class CtxNsapPacket {
    var nsapHeader: CtxNsapHeader = CtxNsapHeader()

    var jsonDataOffset: Int = 0
    var jsonDataByteCount: Int = 0
    lateinit var jsonData: ByteArray
}
