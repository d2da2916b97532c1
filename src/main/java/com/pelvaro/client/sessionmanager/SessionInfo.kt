/*
 * Works out from the launching Activity whether the session is a published app or a desktop,
 * whether TWI mode is on, and whether desktop mode is reported by isSemDesktopMode. Its intent
 * extra and session profile supply these. buildSessionInfo also sets the session type on the
 * shared SessionInfo2 instance. loadSessionInfo reaches it through the stored loader, and profile
 * and DeX lookups likewise go through their getters.
 */
package com.pelvaro.client.sessionmanager

import android.app.Activity
import com.pelvaro.common.uihdx.util.PlatformUtils as ConfigUtils
import com.pelvaro.hdx.client.icaprofile.ICAProfile
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.hdx.client.util.SessionType
import com.pelvaro.util.LogFacade

class SessionInfo {
    var isApp = false
    var isTwiModeEnabled = false
    var isDexModeEnabled = false


    /**
     * Only isApp and isTwiModeEnabled are compared, so a change in isDexModeEnabled alone logs
     * nothing; the logged values are the argument's, and the result is Unit either way.
     */
    fun logDifferences(
        tempSessionInfo: SessionInfo
    ) = if (isApp != tempSessionInfo.isApp || isTwiModeEnabled != tempSessionInfo.isTwiModeEnabled) {
        LogFacade.logger.logVerbose(TAG, "SessionInfo is different, isApp: " + tempSessionInfo.isApp + ", isTwiModeEnabled: " + tempSessionInfo.isTwiModeEnabled)
    } else {
    }

    companion object {
        private const val TAG = "SessionInfo"

        private val loader: (Activity) -> SessionInfo = { activity ->
            buildSessionInfo(activity)
        }
        private val dexChecker: (Activity) -> Boolean = { activity ->
            ConfigUtils.isSemDesktopMode(activity.getResources().getConfiguration())
        }
        private val profileCreator: (Activity) -> Profile = { activity ->
            ICAProfile.getSessionProperties(activity)
        }

        fun getDexChecker(): (Activity) -> Boolean {
            return dexChecker
        }

        fun getLoader(): (Activity) -> SessionInfo {
            return loader
        }

        fun getProfileCreator(): (Activity) -> Profile {
            return profileCreator
        }

        fun loadSessionInfo(activity: Activity): SessionInfo {
            return getLoader().invoke(activity)
        }

        fun buildSessionInfo(activity: Activity): SessionInfo {
            val sessionInfo = SessionInfo()
            val intent = activity.intent
            // An IcaResourceType extra overrides the profile for isApp. "Desktop", in any case,
            // gives a desktop with TWI off and reads no profile. Any other value, a null string
            // included, makes an app whose TWI flag still comes from the profile.
            if (intent.hasExtra("IcaResourceType")) {
                val resourceType = intent.getStringExtra("IcaResourceType")
                if ("Desktop".equals(resourceType, ignoreCase = true)) {
                    sessionInfo.isApp = false
                    sessionInfo.isTwiModeEnabled = false
                } else {
                    sessionInfo.isApp = true
                    sessionInfo.isTwiModeEnabled = isTwiModeOn(getProfileCreator().invoke(activity))
                }
            } else {
                // Without the extra the profile decides both flags; it is created once and shared
                // by the two checks.
                val profile = getProfileCreator().invoke(activity)
                sessionInfo.isApp = isConnectionBarHidden(profile)
                sessionInfo.isTwiModeEnabled = isTwiModeOn(profile)
            }
            sessionInfo.isDexModeEnabled = getDexChecker().invoke(activity)
            // Every build overwrites sessionType on the shared SessionInfo2 instance.
            val info = SessionInfo2.peekInstance()
            info.sessionType = if (sessionInfo.isApp) SessionType.App else SessionType.Desktop
            LogFacade.logger.logVerbose(
                TAG,
                "SessionInfo loaded, isApp: " + sessionInfo.isApp + ", isTwiModeOn: " + sessionInfo.isTwiModeEnabled + ", isDexModeEnabled: " + sessionInfo.isDexModeEnabled
            )
            return sessionInfo
        }

        private fun isConnectionBarHidden(profile: Profile): Boolean {
            val value = ICAProfile.getPropertyValue(profile, "ConnectionBar")
            // Only the exact string "1" means the bar is shown. "0", other text or a missing value
            // all count as hidden, which makes the session an app.
            return if ("1" == value) false else true
        }

        private fun isTwiModeOn(profile: Profile): Boolean {
            val value = ICAProfile.getPropertyValue(profile, "TWIMode")
            // Case-insensitive, so "on" or "ON" also enable TWI; anything else, null included,
            // gives false.
            return "On".equals(value, ignoreCase = true)
        }
    }
}
