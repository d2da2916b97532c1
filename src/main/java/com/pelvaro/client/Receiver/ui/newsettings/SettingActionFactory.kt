/*
 * Maps a setting's action-type string to a matching Callback and passes the title through; any
 * type other than the three handled ones throws IllegalArgumentException.
 */
package com.pelvaro.client.Receiver.ui.newsettings

object SettingActionFactory {
    fun createAction(actionType: String, title: String): Callback {
        return when (actionType) {
            "" -> {
                EmptyAction(title)
            }
            "openActivity" -> {
                OpenActivityAction(title)
            }
            "switchStore" -> {
                SwitchStoreAction(title)
            }
            else -> throw IllegalArgumentException("Unknown action: $actionType")
        }
    }
}
