/*
 * Handles changes made on the audio preference screen. While the fragment is resumed, each shared
 * preference change is looked up on the screen, reported to KeyMapPreferences and marked as
 * modified in the store. A change to a list preference is also turned into an AudioSetting and
 * saved through the store. The listener is registered in onResume and removed in onPause, so
 * changes are handled only while the fragment is in the foreground. onCreatePreferences must run
 * first, because it creates the store the listener writes to.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pelvaro.Receiver.R
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesContract.AudioSetting
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SettingType
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import app.factory.ComponentFactory
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity

class AudioPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var mPreferencePresenter: PreferencesStore

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.audio_preferences)
        mPreferencePresenter = ComponentFactory.createPreferencesStore()
        (activity as? PreferencesActivity)?.setPreferenceScreen(preferenceScreen)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Without a key there is no preference to look up, so nothing is tracked or marked.
        if (key == null) {
            return
        }
        val pref = preferenceScreen.findPreference<Preference>(key)
        KeyMapPreferences.trackMenuClick(pref)
        mPreferencePresenter.markPreferenceAsModified(key)
        // Only list preferences carry an audio choice; other preference types are tracked and
        // marked but not converted.
        if (pref is ListPreference) {
            val prefValue = pref.value
            updateAudioSetting(prefValue, pref)
        }
    }

    private fun updateAudioSetting(value: String, preference: ListPreference) {
        // The value is compared, ignoring case, with two localized string resources. For example,
        // a value matching strAudioPlayBackAndRecording gives AUDIO_ENABLE_ALL, and any value
        // matching neither string falls through to AUDIO_DISABLED.
        val audioSetting = when {
            requireContext().getString(R.string.strAudioPlaybackOnly).equals(value, ignoreCase = true) -> {
                AudioSetting.AUDIO_ENABLE_PLAYBACK_ONLY
            }
            requireContext().getString(R.string.strAudioPlayBackAndRecording).equals(value, ignoreCase = true) -> {
                AudioSetting.AUDIO_ENABLE_ALL
            }
            else -> {
                AudioSetting.AUDIO_DISABLED
            }
        }
        mPreferencePresenter.setEnumSetting(SettingType.AudioSetting, audioSetting)
        preference.value = value
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }
}
