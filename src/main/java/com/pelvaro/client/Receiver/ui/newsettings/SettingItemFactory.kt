/*
 * Picks the ComposableContent that draws a given SettingItem by matching on the item's subtype.
 * Only the SubMenu and Profile views are handed the full settings map and the updateState
 * callback, which the factory forwards unchanged. Every other view is built from the item alone.
 * The when has no else branch, so it compiles only while it covers every SettingItem subtype, and
 * a new subtype needs its own case here.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import com.pelvaro.client.Receiver.util.SettingData
import com.pelvaro.client.Receiver.util.SettingItem

object SettingItemFactory {
    fun createItemView(settingsData: Map<String, List<SettingData>>, item: SettingItem, updateState: (String, Map<String, List<SettingData>>, String) -> Unit): ComposableContent {
        return when (item)
        {
            is SettingItem.SubMenu -> {
                return SubmenuSettingItem(settingsData, item, updateState)
            }

            is SettingItem.CheckBox -> {
                return CheckboxSettingItem(item)
            }
            is SettingItem.RadioGroup -> {
                return RadioGroupSettingItem(item)
            }
            is SettingItem.ToggleOption -> {
                return ToggleSettingItem(item)
            }
            is SettingItem.InfoView -> {
                return InfoViewSettingItem(item)
            }
            is SettingItem.FooterOption -> {
                return FooterSettingItem(item)
            }
            is SettingItem.DeleteOption -> {
                return DeleteSettingItem(item)
            }
            is SettingItem.UserInputBox -> {
                return UserInputBoxSettingItem(item)
            }
            is SettingItem.Profile -> {
                return ProfileSettingItem(settingsData, item, updateState)
            }
        }
    }
}
