/*
 * Plain mutable holder for one frame's base time, sequence id, mask and five Int deltas, all
 * starting at zero.
 */
package com.pelvaro.client.module.vd.euem

class TWFrameMetrics {
    var baseTime: Int = 0
    var seqId: Int = 0
    var mask: Int = 0
    var frameCutDelta: Int = 0
    var frameSendDelta: Int = 0
    var firstDrawDelta: Int = 0
    var wdTriggerDelta: Int = 0
    var euemTriggerDelta: Int = 0
}
