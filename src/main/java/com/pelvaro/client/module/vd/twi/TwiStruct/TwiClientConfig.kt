package com.pelvaro.client.module.vd.twi.TwiStruct

/**
 * What this client offers the host in its start acknowledgement.
 */
class TwiClientConfig {
    var clientversion: Byte = 1
    var protocolversion: Byte = 1
    var isExtraIconV2 = true
    var isCacheIcon = true
    var isPreviewEnabled = false
    var isSeamlessMode = false
}
