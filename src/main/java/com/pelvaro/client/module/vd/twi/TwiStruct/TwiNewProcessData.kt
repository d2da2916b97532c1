/*
 * Mutable process record in which each String field is null until assigned and sits beside an Int
 * field of the same name prefixed with o; every Int starts at zero.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiNewProcessData {
    @JvmField var parentProcessID: Long = 0
    @JvmField var processID: Long = 0
    @JvmField var oModuleFilePath: Int = 0
    @JvmField var oModuleFileDesc: Int = 0
    @JvmField var extraFlags: Int = 0
    @JvmField var moduleFilePath: String? = null
    @JvmField var moduleFileDesc: String? = null
    @JvmField var publishedAppName: String? = null
    @JvmField var oPublishedAppName: Int = 0
}
