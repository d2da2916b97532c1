package com.pelvaro.client.Receiver.ui.newsettings

import com.pelvaro.client.Receiver.util.SettingUtil

/**
 * Calls SettingUtil.showManageAccountsSheet() when fired. The title is not used.
 */
class SwitchStoreAction(private val title: String): Callback {
    override fun fire() {
        SettingUtil.showManageAccountsSheet()
    }
}
