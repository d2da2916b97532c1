/*
 * Pairs a mutable byte array with a QoS reliability tag; the one-argument constructor tags it
 * IcaTransportReliable.
 */
package com.pelvaro.client.module.vd.audio

import com.pelvaro.hdx.client.capability.QosCapability

class AudioDriverBuffer(
        byteArray: ByteArray,
        var reliability: QosCapability.QosType
) {
    var bytes: ByteArray = byteArray

    constructor(byteArray: ByteArray) : this(byteArray, QosCapability.QosType.IcaTransportReliable)
}
