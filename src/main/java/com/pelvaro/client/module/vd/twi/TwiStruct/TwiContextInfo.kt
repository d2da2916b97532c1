package com.pelvaro.client.module.vd.twi.TwiStruct

/**
 * The state of one seamless session: the host's info, its system metrics, the client's offer and
 * the code pages of both sides (65001 once the host takes Unicode).
 */
class TwiContextInfo {
    val hostInfo = TwiHostInfo()
    val sysInfo = TwiSysInfoData()
    val clientConfig = TwiClientConfig()
    var g_dwClientCP: Int = 1252
    var g_dwHostCP: Int = 1252
}
