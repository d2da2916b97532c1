/*
 * Loads settings screen definitions from JSON assets, decodes them into maps of SettingData lists,
 * and caches each result in a Compose state map keyed by screen key. getScreenSettings is the
 * entry point: it checks the cache, then readJsonAsset resolves the asset path through getJsonFile
 * and decodes it with the polymorphic json instance. updateToggleStatus then changes the cached
 * items in place. A weakly held activity, set through setActivity, lets the companion open the
 * accounts bottom sheet and the preferences screen; until it is set, or after that activity is
 * collected, those calls do nothing.
 */
package com.pelvaro.client.Receiver.util

import android.content.Intent
import androidx.compose.runtime.mutableStateMapOf
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.ui.activities.BaseActivity
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.ui.fragments.manageaccountfragment.ManageAccountsBottomSheetFragment
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class SettingUtil private constructor() {

    /**
     * Held weakly so this process-wide singleton does not keep a finished activity in memory; it
     * stays null until setActivity is called.
     */
    private var activityRef: WeakReference<BaseActivity>? = null

    companion object {
        @Volatile
        private var instance: SettingUtil? = null

        fun getInstance(): SettingUtil =
            instance ?: synchronized(this) {
                instance ?: SettingUtil().also { instance = it }
            }

        /**
         * Registers the eight SettingItem subclasses so that polymorphic SettingItem values in the
         * assets can be decoded to the matching class by their type discriminator.
         */
        val json = Json {
            serializersModule =
                SerializersModule {
                    polymorphic(SettingItem::class) {
                        subclass(SettingItem.Profile::class, SettingItem.Profile.serializer())
                        subclass(SettingItem.SubMenu::class, SettingItem.SubMenu.serializer())
                        subclass(SettingItem.RadioGroup::class, SettingItem.RadioGroup.serializer())
                        subclass(SettingItem.CheckBox::class, SettingItem.CheckBox.serializer())
                        subclass(SettingItem.ToggleOption::class, SettingItem.ToggleOption.serializer())
                        subclass(SettingItem.DeleteOption::class, SettingItem.DeleteOption.serializer())
                        subclass(SettingItem.UserInputBox::class, SettingItem.UserInputBox.serializer())
                        subclass(SettingItem.FooterOption::class, SettingItem.FooterOption.serializer())
                    }
                }
        }

        /**
         * Because this is a snapshot state map, Compose code that reads an entry is recomposed
         * when that key is written.
         */
        val jsonCache = mutableStateMapOf<String, Map<String, List<SettingData>>>()

        fun decodeJson(json: String): Map<String, List<SettingData>> =
            this.json.decodeFromString(MapSerializer(String.serializer(), ListSerializer(SettingData.serializer())), json)

        /**
         * Only successful decodes are cached. An empty or unreadable asset and every decode
         * failure return an empty map without caching, so the next call tries the asset again. An
         * unknown key such as "Foo" loads settingsHomeScreen.json through getJsonFile's fallback
         * and caches it under "Foo".
         */
        fun getScreenSettings(screenKey: String): Map<String, List<SettingData>> {
            jsonCache[screenKey]?.let { return it }

            AppLogger.verbose("SettingUtil", "Json Object for screen with key: $screenKey not found... Fetching from Screen Map")

            val jsonString = readJsonAsset(screenKey)
            if (jsonString.isNullOrEmpty()) {
                AppLogger.info("SettingUtil", "Json string is null or empty for key: $screenKey")
                return emptyMap()
            }

            return try {
                decodeJson(jsonString).also { jsonCache[screenKey] = it }
            } catch (e: kotlinx.serialization.SerializationException) {
                AppLogger.error("SettingUtil", "Failed to decode JSON for key: $screenKey", e)
                emptyMap()
            } catch (e: IllegalArgumentException) {
                AppLogger.error("SettingUtil", "Invalid argument while decoding JSON for key: $screenKey", e)
                emptyMap()
            } catch (e: Exception) {
                AppLogger.error("SettingUtil", "Unexpected error while fetching JSON for key: $screenKey", e)
                emptyMap()
            }
        }

        private val screenJsonFiles =
            mapOf(
                "SettingsScreen" to "modernizedSettingsJsonFile/settingsHomeScreen.json",
                "DisplayScreen" to "modernizedSettingsJsonFile/displayScreen.json",
                "KeyboardScreen" to "modernizedSettingsJsonFile/keyboardScreen.json",
                "AppExperienceScreen" to "modernizedSettingsJsonFile/appExperienceScreen.json",
                "SecurityAndPrivacyScreen" to "modernizedSettingsJsonFile/securityAndPrivacyScreen.json",
                "EditStoreScreen" to "modernizedSettingsJsonFile/editStoreScreen.json",
                "ReportIssueScreen" to "modernizedSettingsJsonFile/reportIssueScreen.json",
                "RateWorkspaceScreen" to "modernizedSettingsJsonFile/rateWorkspaceScreen.json",
                "MultimediaAndToolsScreen" to "modernizedSettingsJsonFile/multimediaAndToolsScreen.json",
                "AboutScreen" to "modernizedSettingsJsonFile/aboutScreen.json",
                "SwitchStoreScreen" to "modernizedSettingsJsonFile/switchStoreScreen.json"
            )

        /**
         * Any key not listed above falls back to the home settings file instead of failing.
         */
        fun getJsonFile(screenKey: String): String {
            AppLogger.verbose("SettingUtil", "fetching Json for key: $screenKey")
            return screenJsonFiles.getOrDefault(screenKey, "modernizedSettingsJsonFile/settingsHomeScreen.json")
        }

        fun setTitle(title: String) {
        }

        /**
         * Looks up the cached map by jsonKey and then the section list by currentScreenKey. If
         * either is missing, no item changes. Items are mutated in place inside the cached objects
         * rather than copied.
         */
        fun updateToggleStatus(
            currentScreenKey: String,
            jsonKey: String,
            id: String,
            selected: Boolean,
            type: String
        ) {
            AppLogger.verbose("SettingUtil", "updateStatus: $jsonKey, $id, $selected, $type")
            val jsonObject = jsonCache[jsonKey]
            jsonObject?.get(currentScreenKey)?.forEach { settingItem ->
                settingItem.items.forEach { item ->
                    when {
                        type == "ToggleOption" && item is SettingItem.ToggleOption && item.id == id -> {
                            item.selected = selected
                        }

                        type == "CheckBox" && item is SettingItem.CheckBox && item.id == id -> {
                            item.selected = selected
                        }

                        // Every RadioGroup in the section is updated, whatever its own id. Only
                        // the option whose id equals id is marked selected, and only when selected
                        // is true. With selected = false, all options end up cleared.
                        type == "RadioGroup" && item is SettingItem.RadioGroup -> {
                            item.options.forEach { option -> option.selected = option.id == id && selected }
                        }

                        else -> AppLogger.verbose("SettingUtil", "No item found for id: $id in settingItem: $settingItem")
                    }
                }
            }

            // Writes the map back under jsonKey. If nothing was cached, an empty map is stored, so
            // a later getScreenSettings call for that key returns it instead of reading the asset.
            jsonCache[jsonKey] = jsonObject ?: emptyMap()
        }

        /**
         * The sheet is shown only while the held activity is still reachable; otherwise the
         * fragment is built and then dropped.
         */
        fun showManageAccountsSheet() {
            val bottomSheet = ManageAccountsBottomSheetFragment()
            getInstance().activityRef?.get()?.let {
                bottomSheet.show(it.supportFragmentManager, "bottomSheet")
            }
        }

        /**
         * An "openActivity" entry opens the classic preference screens from the held activity.
         */
        fun openSettings(title: String) {
            // No Intent extras are added, so PreferencesActivity opens the same way whatever title
            // is passed.
            AppLogger.verbose("SettingUtil", "openSettings: $title")
            getInstance().activityRef?.get()?.let {
                it.startActivity(Intent(it, PreferencesActivity::class.java))
            }
        }

        /**
         * Takes a screen key, not a file name, because the path comes from getJsonFile. The whole
         * asset is read as UTF-8, and the use block closes the stream. An IOException yields null,
         * which getScreenSettings treats the same as an empty file.
         */
        fun readJsonAsset(fileName: String): String? =
            try {
                CitrixApplication.getInstance().context.assets.open(getJsonFile(fileName)).use {
                    it.readBytes().toString(Charsets.UTF_8)
                }
            } catch (e: IOException) {
                AppLogger.error("SettingUtil", "Exception While Loading Json File", e)
                null
            }

        /**
         * Replaces any earlier reference, so the most recently registered activity is the one
         * later used.
         */
        fun setActivity(activity: BaseActivity) {
            getInstance().activityRef = WeakReference(activity)
        }
    }
}
