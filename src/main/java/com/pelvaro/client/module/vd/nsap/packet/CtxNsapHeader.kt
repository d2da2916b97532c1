/*
 * Mutable holder for four Int header fields, each starting at zero.
 */
package com.pelvaro.client.module.vd.nsap.packet

class CtxNsapHeader {
    var byteCount: Int = 0
    var flagsBitMask: Int = 0
    var executionContext: Int = 0
    var command: Int = 0
}
