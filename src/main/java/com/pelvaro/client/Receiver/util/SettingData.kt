package com.pelvaro.client.Receiver.util

import kotlinx.serialization.Serializable

/**
 * One section of a settings screen as the screen's JSON describes it: its items, under a header
 * when showTitle is set. A non-empty action is fired in place of opening the screen.
 */
@Serializable
data class SettingData(
    val title: String = "",
    val showTitle: Boolean = false,
    val items: List<SettingItem> = emptyList(),
    val action: String = ""
)
