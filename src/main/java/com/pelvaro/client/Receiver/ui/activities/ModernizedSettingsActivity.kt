/*
 * Shows the settings screen by putting a ModernizedSettingsFragment in the root content view,
 * after registering this activity with SettingUtil.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.os.Bundle
import com.pelvaro.client.Receiver.ui.fragments.preferences.ModernizedSettingsFragment
import com.pelvaro.client.Receiver.util.SettingUtil

class ModernizedSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SettingUtil.setActivity(this)

        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, ModernizedSettingsFragment())
            .commit()
    }
}
