/*
 * Builds the keyboard settings screen from a preference resource and copies each user change into
 * a PreferencesStore created by ComponentFactory. onCreatePreferences inflates the screen, creates
 * the store and binds the key map preference. onResume and onPause register and unregister this
 * fragment as the shared preference listener, so changes are handled only between those two calls.
 * onSharedPreferenceChanged routes each changed key to an apply helper that turns the preference
 * state into a value of one setting type and stores it. The store is lateinit, so it must be
 * created in onCreatePreferences before any change reaches the listener.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import androidx.navigation.fragment.navArgs
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import app.factory.ComponentFactory
import resources.ResourceIds
import app.resources2.ResourceIdsSmall
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DefaultBoolean
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity

/**
 * This is a fragment for managing preferences related to keyboard.
 * Items managed by this preference are:
 *      Extended Keyboard, Key Map, Keyboard Sync, Soft Keyboard, Predictive Text, Local IME, Input Mode
 *
 */
class KeyboardPreferenceFragment: PreferenceFragmentCompat(),
    OnSharedPreferenceChangeListener {
    /**
     * Navigation arguments passed to this fragment.
     */
    @Suppress("UNUSED")
    private val navArgs: KeyboardPreferenceFragmentArgs by navArgs()

    /**
     * The presenter class for the preferences page.
     * This class is responsible for storing changes made to the preferences.
     */
    private lateinit var mPreferencePresenter: PreferencesStore

    private val logTag: String = "KeyboardPreferenceFragment"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(ResourceIdsSmall.keyboardPreferences)
        // The store is created before the key map binding, because that binding receives it.
        mPreferencePresenter = ComponentFactory.createPreferencesStore()
        // Binding runs after inflation so the key map preference already exists on
        // preferenceScreen.
        KeyMapPreferences.bindKeyMapPreference(
            preferenceScreen,
            requireContext(),
            mPreferencePresenter
        )
        (activity as? PreferencesActivity)?.setPreferenceScreen(preferenceScreen)
    }

    /**
     *  Unregisters the shared preference change listener
     */
    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so no change callbacks arrive after pause
        // and the listener is not added twice; if sharedPreferences is null nothing is
        // unregistered.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Registers for changes in shared preferences
     */
    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key is ignored, since findPreference and markPreferenceAsModified both need a
        // key.
        if (key == null) {
            return
        }
        // The result is null for a key that is not on this screen; such a key is still tracked and
        // marked modified, but matches neither type check below.
        val preference = findPreference<Preference>(key)
        KeyMapPreferences.trackMenuClick(preference)
        mPreferencePresenter.markPreferenceAsModified(key)
        // Only checkbox keys are routed here; a checkbox key not listed below is marked modified
        // and nothing more is stored.
        if (preference is CheckBoxPreference) {
            when (key) {
                "key_map" -> {
                    // "key_map" stores no setting here; it only rebinds the key map preference
                    // with the current store.
                    KeyMapPreferences.bindKeyMapPreference(
                        preferenceScreen,
                        requireContext(),
                        mPreferencePresenter
                    )
                }
                "keyboardSync" -> {
                    applyKeyboardSync(preference)
                }
                "allowSoftKeyboard" -> {
                    applyAllowSoftKeyboard(preference)
                }
                "predictiveText" -> {
                    applyPredictiveText(preference)
                }
                "localIME" -> {
                    applyLocalIME(preference)
                }
                "showExtendedKeyboard" -> {
                    applyShowExtendedKeyboard(preference)
                }
            }
        }
        if (preference is ListPreference) {
            // "inputModeKey" is the only list preference handled; other list keys are only marked
            // modified.
            when (key) {
                "inputModeKey" -> {
                    applyInputMode(preference)
                }
            }
        }
    }

    private fun applyAllowSoftKeyboard(preference: Preference) {
        val newValue: DefaultBoolean = KeyMapPreferences.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(
            PreferencesContract.SettingType.AllowSoftKeyboardSetting,
            newValue
        )
    }

    private fun applyKeyboardSync(preference: Preference) {
        val newValue: DefaultBoolean = KeyMapPreferences.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(
            PreferencesContract.SettingType.KeyboardSyncSetting,
            newValue
        )
    }

    private fun applyInputMode(preference: ListPreference) {
        val newValue =
            if (resources.getString(ResourceIds.inputModeUnicode).equals(preference.value, true)) {
                PreferencesContract.InputModeSetting.UNICODE
            } else if (resources.getString(ResourceIds.inputModeScanCode).equals(preference.value, true)) {
                PreferencesContract.InputModeSetting.SCAN_CODE
            } else {
                PreferencesContract.InputModeSetting.UNICODE
            }
        mPreferencePresenter.setEnumSetting(PreferencesContract.SettingType.InputModeSetting, newValue)
        // The summary shows the raw selected value, not the mapped enum.
        preference.summary = preference.value
    }

    private fun applyLocalIME(preference: Preference) {
        val newValue: DefaultBoolean = KeyMapPreferences.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(PreferencesContract.SettingType.IMESetting, newValue)
        // Switching local IME off also unchecks keyboardSync when that preference is on this
        // screen; switching it on leaves keyboardSync unchanged.
        if (newValue == DefaultBoolean.False) {
            val keyboardSync: TwoStatePreference? = findPreference<CheckBoxPreference>("keyboardSync")
            keyboardSync?.isChecked = false
        }
    }

    private fun applyPredictiveText(preference: Preference) {
        val newValue: DefaultBoolean = KeyMapPreferences.toDefaultBoolean(preference);
        mPreferencePresenter.setEnumSetting(
            PreferencesContract.SettingType.PredTextSetting,
            newValue
        )
    }

    private fun applyShowExtendedKeyboard(preference: Preference) {
        val newValue: DefaultBoolean = KeyMapPreferences.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(
            PreferencesContract.SettingType.ShowExtendedKeyboard,
            newValue
        )
        // The key map preference is rebound only when the extended keyboard is switched on;
        // switching it off stores the setting and nothing else.
        if (newValue == DefaultBoolean.True) {
            KeyMapPreferences.bindKeyMapPreference(
                preferenceScreen,
                requireContext(),
                mPreferencePresenter
            )
        }
    }
}
