/*
 * Returns fixed byte widths chosen by overload: 1 for Byte, 2 for Short and 4 for Int; the
 * argument's value is ignored.
 */
package com.pelvaro.client.module.vd.thinwire.two

object PrimitiveSizes {
    fun sizeof(b: Byte): Int {
        return 1
    }

    fun sizeof(s: Int): Int {
        return 4
    }

    fun sizeof(s: Short): Int {
        return 2
    }
}
