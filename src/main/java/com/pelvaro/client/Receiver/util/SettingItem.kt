/*
 * Describes settings-screen entries as one closed set of serializable data classes, so a JSON list
 * can be decoded into `SettingItem` values and handled with an exhaustive `when`. Each subtype's
 * `@SerialName` is the tag that picks the subtype during polymorphic decoding. Entries are linked
 * to screens through `parentScreenKey`, `childScreenKey` or `screenKey`, and `RadioGroup` holds
 * its choices as nested `RadioOption` values.
 */
package com.pelvaro.client.Receiver.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class SettingItem {
    @Serializable
    @SerialName("footer")
    data class FooterOption(
        val id: String = "",
        val title: String,
        val description: String = "",
        val action: String = "",
        val enableView: Boolean = true
    ) : SettingItem()

    @Serializable
    @SerialName("subMenu")
    data class SubMenu(
        val id: String = "",
        val title: String,
        val description: String = "",
        val binaryType: String = "debug",
        val action: String = "",
        val parentScreenKey: String = "",
        val childScreenKey: String = "",
        val rootView: Boolean = false,
        val enableView: Boolean = true
    ) : SettingItem()

    @Serializable
    @SerialName("profile")
    data class Profile(
        val id: String = "",
        val title: String,
        val binaryType: String = "debug",
        val action: String = "",
        val storeName: String,
        val parentScreenKey: String = "",
        val childScreenKey: String = "",
        val url: String,
        val rootView: Boolean = false,
        val enableView: Boolean = true
    ) : SettingItem()

    @Serializable
    @SerialName("infoView")
    data class InfoView(
        val id: String = "",
        val title: String,
        val description: String = "",
        val binaryType: String = "debug",
        val action: String = "",
        val rootView: Boolean = false,
        val enableView: Boolean = true
    ) : SettingItem()

    @Serializable
    @SerialName("delete")
    data class DeleteOption(
        val id: String = "",
        val title: String,
        val description: String = "",
        val binaryType: String = "debug",
        val action: String = "",
        val enableView: Boolean = true
    ) : SettingItem()

    @Serializable
    @SerialName("checkBox")
    data class CheckBox(
        val id: String = "",
        val title: String,
        val description: String = "",
        val binaryType: String = "debug",
        val action: String = "",
        var selected: Boolean = false,
        val updateKey: String = "",
        val screenKey: String = "",
        val enableView: Boolean = true
    ) : SettingItem()

    @Serializable
    @SerialName("userInput")
    data class UserInputBox(
        val id: String = "",
        val title: String,
        val description: String = "",
        val binaryType: String = "debug",
        val action: String = "",
        val enableView: Boolean = true
    ) : SettingItem()

    @Serializable
    @SerialName("toggle")
    data class ToggleOption(
        val id: String = "",
        val title: String,
        val description: String = "",
        val binaryType: String = "debug",
        val action: String = "",
        var selected: Boolean = false,
        val updateKey: String = "",
        val screenKey: String = "",
        val enableView: Boolean = true
    ) : SettingItem()

    @Serializable
    @SerialName("radioGroup")
    data class RadioGroup(
        val id: String = "",
        val title: String = "",
        val description: String = "",
        val binaryType: String = "debug",
        val enableView: Boolean = true,
        val updateKey: String = "",
        val screenKey: String = "",
        val options: List<RadioOption> = emptyList()
    ) : SettingItem()

    @Serializable
    data class RadioOption(
        val id: String = "",
        val title: String = "",
        val description: String = "",
        val binaryType: String = "debug",
        val action: String = "",
        var selected: Boolean = false
    )

}
