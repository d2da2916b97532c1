/*
 * Mutable record of a main window value, paired X and Y frame, caption and CB measurements, and
 * three names; every number starts at zero.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct

class TwiSysInfoData {
    @JvmField var mainWindow: Long = 0
    @JvmField var stdFrameCCX: Int = 0
    @JvmField var stdFrameCCY: Int = 0
    @JvmField var dlgFrameCCX: Int = 0
    @JvmField var dlgFrameCCY: Int = 0
    @JvmField var thinFrameCCX: Int = 0
    @JvmField var thinFrameCCY: Int = 0
    @JvmField var thickFrameCCX: Int = 0
    @JvmField var thickFrameCCY: Int = 0
    @JvmField var stdFrameX: Int = 0
    @JvmField var stdFrameY: Int = 0
    @JvmField var dlgFrameX: Int = 0
    @JvmField var dlgFrameY: Int = 0
    @JvmField var thinFrameX: Int = 0
    @JvmField var thinFrameY: Int = 0
    @JvmField var thickFrameX: Int = 0
    @JvmField var thickFrameY: Int = 0
    @JvmField var stdCaptY: Int = 0
    @JvmField var stdCBX: Int = 0
    @JvmField var stdCBY: Int = 0
    @JvmField var tinyCaptY: Int = 0
    @JvmField var tinyCBX: Int = 0
    @JvmField var tinyCBY: Int = 0
    /**
     * Each of these Int fields prefixed with o matches one of the three String fields below by
     * name.
     */
    @JvmField var oServerName: Int = 0
    @JvmField var oUserName: Int = 0
    @JvmField var oUserDomainName: Int = 0
    /**
     * The names default to empty strings rather than null, so callers can read them before they
     * are filled without a null check.
     */
    @JvmField var serverName: String = ""
    @JvmField var userName: String = ""
    @JvmField var userDomainName: String = ""

}
