/*
 * Holds fixed event name strings on a companion object, so callers read them as EventConstant
 * members without creating an instance. The names cover primary and secondary token outcomes, a
 * switch of auth to SSP, online auth success, and four login variants (WebView or CustomTab, each
 * with or without DPS).
 */
package com.pelvaro.authmanagerlite.data

import androidx.annotation.Keep

class EventConstant {

    @Keep
    companion object {
        val PRIMARY_TOKEN_OBTAINED = "Primary_Token_Obtained"
        val PRIMARY_TOKEN_NOT_OBTAINED = "Primary_Token_NotObtained"
        val SECONDARY_TOKEN_OBTAINED = "Secondary_Token_Obtained"
        val SECONDARY_TOKEN_NOT_OBTAINED = "Secondary_Token_NotObtained"
        val CONTROL_SWITCH_AUTHTO_SSP = "ControlSwitch_AuthToSSP"
        val ONLINE_AUTH_SUCCEEDED = "Online_Auth_Succeeded"

        val LOGIN_USING_WEBVIEW = "Login_Using_WebView"
        val LOGIN_USING_CUSTOMTAB = "Login_Using_CustomTab"
        val LOGIN_USING_CUSTOMTAB_WITH_DPS = "Login_Using_CustomTab_With_DPS"
        val LOGIN_USING_WEBVIEW_WITH_DPS = "Login_Using_WebView_With_DPS"
    }

}
