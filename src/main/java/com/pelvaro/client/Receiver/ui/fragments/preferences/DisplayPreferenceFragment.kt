package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.hardware.display.DisplayManager
import android.os.Bundle
import androidx.navigation.fragment.navArgs
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.factory.ComponentFactory
import resources.ResourceIds
import app.resources2.ResourceIdsSmall
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.common.uihdx.util.PlatformUtils
import org.koin.android.ext.android.inject

/**
 * This is a fragment for managing preferences related to a display.
 * A preference for selecting a screen layout is only visible when an external display is detected.
 *
 */
class DisplayPreferenceFragment : PreferenceFragmentCompat(),
    OnSharedPreferenceChangeListener {
    /**
     * Navigation arguments passed to this fragment.
     */
    // Right now this is used for keeping track only. Not used for anything else.
    @Suppress("UNUSED")
    private val navArgs: DisplayPreferenceFragmentArgs by navArgs()

    /**
     * The injected store repository.
     */
    private val storeRepository: IStoreRepository by inject()

    /**
     * The presenter class for the preferences page.
     * This class is responsible for storing changes made to the preferences.
     */
    private lateinit var mPreferencePresenter: PreferencesStore

    /**
     * Whether or not there is an external display.
     */
    private var hasExternalDisplay: Boolean = false

    private val logTag: String = "DisplayPreference"


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(ResourceIdsSmall.displayPreferences)
        mPreferencePresenter = ComponentFactory.createPreferencesStore()
        (activity as? PreferencesActivity)?.setPreferenceScreen(preferenceScreen)
        // Visibility is only set when the key resolves to a ListPreference. If the resource
        // defines it as another type, it keeps its XML visibility.
        if (findPreference<Preference>("screenLayoutKey") is ListPreference) {
            (findPreference<Preference>("screenLayoutKey") as ListPreference).isVisible = hasExternalDisplay
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // onAttach runs before onCreatePreferences, so this flag is already set when the screen
        // layout visibility is applied there.
        hasExternalDisplay = PlatformUtils.hasSamsungDesktopDisplay(displayManager)
    }

    /**
     *  Unregisters the shared preference change listener
     */
    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so changes made while the fragment is paused
        // are not handled here.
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
        // Change callbacks may deliver a null key, for example when preferences are cleared. No
        // single preference can be resolved for it, so it is ignored.
        if (key == null) {
            return
        }
        val preference = findPreference<Preference>(key)
        KeyMapPreferences.trackMenuClick(preference)
        // Every changed key is marked as modified, even ones that are not list preferences and get
        // no further handling.
        mPreferencePresenter.markPreferenceAsModified(key)
        if (preference is ListPreference) {
            val newValue = preference.value
            // Any list preference on this screen other than the screen layout is handled as a
            // resolution preference.
            when (preference.key) {
                "screenLayoutKey" -> {
                    applyScreenLayout(newValue!!, preference)
                }
                else -> KeyMapPreferences.applyResolutionPreference(mPreferencePresenter, resources, newValue!!, preference)
            }
        }
    }

    /**
     * Maps the selected value to a layout setting, stores it and shows the value as summary.
     */
    private fun applyScreenLayout(newValue: String, preference: ListPreference) {
        // The stored value is matched against the string resources. A value matching none of them,
        // including an empty one, maps to LAYOUT_AUTO.
        val layoutSetting =
            if (resources.getString(ResourceIds.layoutRight).equals(newValue, true)) {
                PreferencesContract.LayoutSetting.LAYOUT_DEVICE_AT_RIGHT
            } else if (resources.getString(ResourceIds.layoutLeft).equals(newValue)) {
                PreferencesContract.LayoutSetting.LAYOUT_DEVICE_AT_LEFT
            } else if (resources.getString(ResourceIds.layoutBottom).equals(newValue, true)) {
                PreferencesContract.LayoutSetting.LAYOUT_DEVICE_AT_BOTTOM
            } else {
                PreferencesContract.LayoutSetting.LAYOUT_AUTO
            }
        mPreferencePresenter.setEnumSetting(PreferencesContract.SettingType.LayoutSetting, layoutSetting)
        // The summary shows the raw selected value, not the mapped layout setting.
        preference.summary = newValue
    }
}
