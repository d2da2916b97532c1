/*
 * Tallies frames by type. It can be copied with clone() to get a point-in-time snapshot. Every
 * update increments total, but only the three listed frame types count as nonEmpty. This keeps
 * h264Total equal to h264Only plus h264PlusOverlays, and nonEmpty equal to h264Total plus twOnly.
 * For example, updates with H264, CONVENTIONAL and one other type give total 3, nonEmpty 2,
 * h264Total 1 and twOnly 1.
 */
package com.pelvaro.client.module.vd.thinwire.diagnostics

import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver.FrameType

class FrameCounts {
    var total: Int
    var nonEmpty: Int
    var h264Total: Int
    var h264Only: Int
    var h264PlusOverlays: Int
    var twOnly: Int

    fun update(eFrameType: FrameType) {
        total++
        when (eFrameType) {
            FrameType.H_264_PLUS_CONVENTIONAL -> {
                nonEmpty++
                h264Total++
                h264PlusOverlays++
            }
            FrameType.H264 -> {
                nonEmpty++
                h264Total++
                h264Only++
            }
            FrameType.CONVENTIONAL -> {
                nonEmpty++
                twOnly++
            }
            else -> {}
        }
    }

    /**
     * Field-by-field copy, so later updates to either instance do not affect the other.
     */
    fun clone(): FrameCounts {
        val copyFrameCounts = FrameCounts()
        copyFrameCounts.total = total
        copyFrameCounts.nonEmpty = nonEmpty
        copyFrameCounts.h264Total = h264Total
        copyFrameCounts.h264Only = h264Only
        copyFrameCounts.h264PlusOverlays = h264PlusOverlays
        copyFrameCounts.twOnly = twOnly
        return copyFrameCounts
    }

    init {
        total = 0
        nonEmpty = 0
        h264Total = 0
        h264Only = 0
        h264PlusOverlays = 0
        twOnly = 0
    }
}
