/*
 * Pairs a low and a high Long part, both starting at zero.
 */
package com.pelvaro.client.module.vd.euem

class TimeWithLowHighBit {
    var loBit: Long = 0
    var hiBit: Long = 0
}
