/*
 * Pairs a monitor's full rectangle with its work area; size() always reports 32, and UINT16_SIZE
 * evaluates to 16.
 */
package com.pelvaro.client.module.vd.thinwire.two

import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect

const val UINT16_SIZE = 32 / 2

class MonitorInfo(val rect: TwiRect, val workArea: TwiRect) {
    fun size(): Int {
        return 32
    }
}
