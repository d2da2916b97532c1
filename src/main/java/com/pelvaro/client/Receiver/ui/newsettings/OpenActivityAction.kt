/*
 * A Callback that, when fired, passes its title to SettingUtil.openSettings.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import com.pelvaro.client.Receiver.util.SettingUtil

class OpenActivityAction(private val title: String): Callback {
    override fun fire() {
        SettingUtil.openSettings(title)
    }
}
