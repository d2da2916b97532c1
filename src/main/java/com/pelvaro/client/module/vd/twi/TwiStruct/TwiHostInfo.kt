/*
 * Mutable record of host version, build, type, focus, resolution, agent and TWI fields. Every
 * numeric field starts at zero, while hostPausedFlag and g_fWaitingForLogin start true.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiHostInfo {
    @JvmField var hostVersionMajor : Byte = 0
    @JvmField var hostVersionMinor : Byte = 0
    @JvmField var hostBuild : Int = 0
    @JvmField var hostType : Byte = 0
    @JvmField var lastFocused : Int = 0
    @JvmField var lastHostFocusedApp : Int = 0
    @JvmField var xRes : Int = 0
    @JvmField var yRes : Int = 0
    @JvmField var hostAgentFlags : Long = 0L
    @JvmField var hostAgentVersion : Byte = 0
    @JvmField var hostAgentState : Byte = 0
    @JvmField var tWIVersion : Byte = 0
    @JvmField var tWIVersionLow : Byte = 0
    @JvmField var hostPausedFlag : Boolean = true
    @JvmField var g_fWaitingForLogin : Boolean = true
}
