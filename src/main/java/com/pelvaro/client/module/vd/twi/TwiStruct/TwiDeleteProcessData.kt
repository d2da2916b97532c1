/*
 * Mutable holder for a process ID and extra flags, both zero initially.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiDeleteProcessData {
    @JvmField var processID : Long = 0
    @JvmField var extraFlags : Int = 0
}
