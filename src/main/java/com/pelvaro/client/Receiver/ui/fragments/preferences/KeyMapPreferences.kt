/*
 * Binds the multi-select key map preference to a Long mask of extended keyboard keys that is saved
 * through PreferencesStore. It also has helpers that convert preference values, save strings, and
 * report menu clicks and display choices to AnalyticsTracker. When the key map changes,
 * onKeyMapChanged clears the bit of every name in the key map array from the shared keyMask. It
 * then sets the bit that getKeyMapping gives each selected name, storing the whole mask after
 * every single change. applyResolutionPreference turns a chosen label into a DisplaySetting,
 * stores it, updates the ListPreference and tracks the choice.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import app.analytics.AnalyticsTracker
import android.content.Context
import android.content.res.Resources
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.util.ReceiverUtils
import resources.ArrayIds
import resources.StringIds

class KeyMapPreferences {
    companion object helper {
        // Bit mask of the enabled extended keyboard keys
        private var keyMask = 0L

        /**
         * Clears the given bits. With keyMask 5 and key 4, 5 and the inverse of 4 gives 1, which
         * is then stored.
         */
        private fun removeKeyFlag(key: Long, presenter: PreferencesStore) {
            keyMask = keyMask.and(key.inv())
            presenter.setLongSetting(PreferencesContract.SettingType.ExtendedKeyboardMap, keyMask)
        }

        /**
         * Sets the given bits with OR, so adding a bit that is already set leaves the mask
         * unchanged. The result is stored right away.
         */
        private fun addKeyFlag(key: Long, presenter: PreferencesStore) {
            keyMask = keyMask.or(key)
            presenter.setLongSetting(PreferencesContract.SettingType.ExtendedKeyboardMap, keyMask)
        }

        private fun onKeyMapChanged(context: Context, presenter: PreferencesStore,
                                            preference: Preference?, newValue: Any): Boolean {
            // newValue must be the Set<String> that a MultiSelectListPreference supplies. Any
            // other type throws ClassCastException here.
            val newMapIter = (newValue as Set<String>).iterator()

            val oldMapArr = context.resources.getStringArray(ArrayIds.keyMapKeys)

            // Clear every key listed in the key map array from the mask
            for (oldKey in oldMapArr) {
                // A name in the array that getKeyMapping lacks makes !! throw
                // NullPointerException. Bits of names outside the array survive this pass.
                removeKeyFlag(getKeyMapping()[oldKey]!!, presenter)
            }

            // Now apply all the new flags
            while (newMapIter.hasNext()) {
                val mapKey = newMapIter.next()
                // Selecting strAlt and strCopy sets bits 1 and 4, so those positions end as 5. An
                // empty set leaves every array-listed bit cleared.
                addKeyFlag(getKeyMapping()[mapKey]!!, presenter)
            }

            // Returning true lets the preference keep the new selection.
            return true
        }

        fun bindKeyMapPreference(preferenceScreen: PreferenceScreen, context: Context, presenter: PreferencesStore) {
            val keyMapPref = preferenceScreen.findPreference<MultiSelectListPreference>("key_map")
            // If no preference has the key key_map, no listener is attached, but
            // notifyKeyMapChanged still runs.
            keyMapPref?.setOnPreferenceChangeListener { preference, newValue -> onKeyMapChanged(context, presenter, preference, newValue) }
            PreferencesActivity.notifyKeyMapChanged(true)
        }

        // Maps each extended keyboard key name to its bit in the mask
        @JvmStatic
        fun getKeyMapping() : Map<String, Long> {
            // A new map is built on every call, and onKeyMapChanged calls this once per key. There
            // are 44 names, each holding a distinct power of two from 1 (bit 0) up to
            // 8796093022208 (bit 43), so keys combine by OR without overlap. Values from
            // 2147483648 on exceed the Int range and need Long.
            val m = HashMap<String, Long>()

            m["strAlt"] = 1L
            m["strAltTab"] = 2L
            m["strCopy"] = 4L
            m["strCtrlAltDel"] = 8L
            m["strCtrl"] = 16L
            m["strCtrlEsc"] = 32L
            m["strAltF4"] = 64L
            m["strCut"] = 128L
            m["strDel"] = 256L
            m["strEnd"] = 512L
            m["strEsc"] = 1024L
            m["strF1"] = 2048L
            m["strF2"] = 4096L
            m["strF3"] = 8192L
            m["strF4"] = 16384L
            m["strF5"] = 32768L
            m["strF6"] = 65536L
            m["strF7"] = 131072L
            m["strF8"] = 262144L
            m["strF9"] = 524288L
            m["strF10"] = 1048576L
            m["strF11"] = 2097152L
            m["strF12"] = 4194304L
            m["strHomeKey"] = 8388608L
            m["strInsert"] = 16777216L
            m["strPgDown"] = 33554432L
            m["strPgUp"] = 67108864L
            m["strPaste"] = 134217728L
            m["strRefresh"] = 268435456L
            m["strSave"] = 536870912L
            m["strShift"] = 1073741824L
            m["strSlideShow"] = 2147483648L
            m["strStartMenu"] = 4294967296L
            m["strTab"] = 8589934592L
            m["strUndo"] = 17179869184L
            m["strWin"] = 34359738368L
            m["strIMELanguage"] = 68719476736L
            m["strIMEMode"] = 137438953472L
            m["strBackspace"] = 274877906944L
            m["strRTL"] = 549755813888L
            m["strUpKey"] = 1099511627776L
            m["strDownKey"] = 2199023255552L
            m["strLeftKey"] = 4398046511104L
            m["strRightKey"] = 8796093022208L

            return m
        }

        fun toDefaultBoolean(p: Preference) : PreferencesContract.DefaultBoolean {
            // Throws ClassCastException for any preference that is not a CheckBoxPreference.
            if ((p as CheckBoxPreference).isChecked) {
                return PreferencesContract.DefaultBoolean.True
            }
            return PreferencesContract.DefaultBoolean.False
        }

        fun isUihdxEnabled() : Boolean {
            return ReceiverUtils.isUihdxEnabled()
        }

        fun trackMenuClick(preference: Preference?) {
            // A null preference records nothing. Otherwise the attribute value is whatever the
            // preference's toString returns.
            if (preference != null) {
                val attributes = LinkedHashMap<String, String>()
                attributes.put("Click_Menu_Normal_Category", preference.toString())
                AnalyticsTracker.getInstance()
                        .trackEvent("Click_Menu_Preference", attributes)
            }
        }

        @JvmStatic
        fun trackDisplaySetting(setting: Int) {
            var displaySetting = "Match server"
            // Codes 1, 6, 7 and 8 get their own labels. Every other code, including 0, is reported
            // as Match server.
            when (setting) {
                1 -> {
                    displaySetting = "Fit screen"
                }
                6 -> {
                    displaySetting = "Optimize for high resolution"
                }
                7 -> {
                    displaySetting = "Optimize for metro apps"
                }
                8 -> {
                    displaySetting = "Match client DPI"
                }
            }
            AnalyticsTracker.getInstance().trackEvent("Display_Settings", displaySetting)
        }

        fun trackDisplaySettingChoice(setting: PreferencesContract.DisplaySetting) {
            var displaySetting = "Match server"
            // Uses the same labels as trackDisplaySetting. RESOLUTION_FROM_SERVER and any other
            // value fall back to Match server.
            when (setting) {
                PreferencesContract.DisplaySetting.RESOLUTION_0_5_X -> {
                    displaySetting = "Optimize for high resolution"
                }
                PreferencesContract.DisplaySetting.RESOLUTION_FIT_TO_SCREEN -> {
                    displaySetting = "Fit screen"
                }
                PreferencesContract.DisplaySetting.RESOLUTION_FOR_METRO_APPS -> {
                    displaySetting = "Optimize for metro apps"
                }
                PreferencesContract.DisplaySetting.MATCH_CLIENT_DPI -> {
                    displaySetting = "Match client DPI"
                }
                else -> {}
            }
            AnalyticsTracker.getInstance().trackEvent("Display_Settings", displaySetting)
        }

        fun saveStringPreference(context: Context, key: String, value: String) {
            // Writes to the default SharedPreferences, not through PreferencesStore, and apply
            // commits the change asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
        }

        fun applyResolutionPreference(presenter: PreferencesStore,
                                              resources: Resources, value: String, p: ListPreference) {
            var resolution = PreferencesContract.DisplaySetting.RESOLUTION_FROM_SERVER
            // The first match wins. The DPI and fit labels compare ignoring case, while the high
            // resolution and metro labels must match exactly; anything else stays
            // RESOLUTION_FROM_SERVER. For example, the fitToScreen string in other case stores
            // RESOLUTION_FIT_TO_SCREEN and is tracked as Fit screen.
            if (resources.getString(StringIds.matchClientDpi).equals(value, ignoreCase = true)) {
                resolution = PreferencesContract.DisplaySetting.MATCH_CLIENT_DPI
            } else if (resources.getString(StringIds.fitToScreen).equals(value, ignoreCase = true)) {
                resolution = PreferencesContract.DisplaySetting.RESOLUTION_FIT_TO_SCREEN
            } else if (resources.getString(StringIds.highResolution) == value) {
                resolution = PreferencesContract.DisplaySetting.RESOLUTION_0_5_X
            } else if (resources.getString(StringIds.metroApps) == value) {
                resolution = PreferencesContract.DisplaySetting.RESOLUTION_FOR_METRO_APPS
            }
            presenter.setEnumSetting(PreferencesContract.SettingType.DisplaySetting, resolution)
            p.value = value
            trackDisplaySettingChoice(resolution)
        }
    }
}
