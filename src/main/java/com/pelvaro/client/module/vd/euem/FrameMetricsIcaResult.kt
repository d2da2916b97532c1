/*
 * Mutable result of one round trip: a sequence id, a total duration and five duration slots preset
 * to zero.
 */
package com.pelvaro.client.module.vd.euem

class FrameMetricsIcaResult {
    var sequenceId: Int = 0
    var roundTripDuration: Long = 0
    var durationarray: Array<duration> =  Array(5) {duration(0,0L)}
    class duration(var id: Int, var durationLength: Long) {}


}
