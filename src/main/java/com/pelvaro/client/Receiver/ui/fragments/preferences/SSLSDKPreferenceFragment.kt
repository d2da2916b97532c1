/*
 * Lets the user pick the TLS mode used by the SSL SDK from a list preference and stores the choice
 * as an enum setting. onCreatePreferences inflates the screen and gets the preferences store.
 * onResume starts listening for changes and, when the TLS upgrade flag is on, trims two entries
 * from the option list and resets a stored value of 2 or 16 to the default. Each change to the
 * list is matched in applySslSdkSetting against four localized option strings, ignoring case, with
 * anything else mapped to the default. The chosen text then becomes the summary.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.util.AndroidUtil
import app.factory.ComponentFactory
import res.ArrayResources
import res.StringResources
import res.XmlResources

public class SSLSDKPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
  private final val logTag: String = "SSLSDKPreferenceFragment"

  private lateinit var mPreferencePresenter: PreferencesStore

  private val defaultIndex: Int = 3

  /**
   * Positions in the sslSdkOptions array that are dropped from the list in onResume when the TLS
   * upgrade is enabled.
   */
  private val firstRemovedIndex: Int = 1

  private val secondRemovedIndex: Int = 4

  /**
   * Compares the selected text with each resource string ignoring case, so a value in a different
   * case still maps to the same enum. The first match wins.
   */
  private fun applySslSdkSetting(value: String, pref: ListPreference) {
    var setting: PreferencesContract.SSLSdkSetting
    if (this.getResources().getString(StringResources.tlsVersion11).equals(value, true)) {
      setting = PreferencesContract.SSLSdkSetting.SSLSDK_TLSV_TLS1_1
      this.mPreferencePresenter.setEnumSetting(PreferencesContract.SettingType.SSLSdkSetting, setting)
    } else if (this.getResources().getString(StringResources.tlsVersion12).equals(value, true)) {
      setting = PreferencesContract.SSLSdkSetting.SSLSDK_TLSV_TLS1_2
      this.mPreferencePresenter.setEnumSetting(PreferencesContract.SettingType.SSLSdkSetting, setting)
    } else if (this.getResources().getString(StringResources.tlsVersion13).equals(value, true)) {
      setting = PreferencesContract.SSLSdkSetting.SSLSDK_TLSV_TLS1_3
      this.mPreferencePresenter.setEnumSetting(PreferencesContract.SettingType.SSLSdkSetting, setting)
    } else if (this.getResources().getString(StringResources.netscalerCompatibilityMode).equals(value, true)) {
      setting = PreferencesContract.SSLSdkSetting.SSLSDK_TLSV_NETSCALER_COMPATIBILITY_MODE
      this.mPreferencePresenter.setEnumSetting(PreferencesContract.SettingType.SSLSdkSetting, setting)
    } else {
      setting = PreferencesContract.SSLSdkSetting.SSLSDK_TLSV_DEFAULT
      this.mPreferencePresenter.setEnumSetting(PreferencesContract.SettingType.SSLSdkSetting, setting)
    }

    // The summary shows the selected display string as given, not the enum name.
    pref.setSummary(value)
  }

  public override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    this.addPreferencesFromResource(XmlResources.sslSdkPreferences)
    this.mPreferencePresenter = ComponentFactory.createPreferencesStore()
    // Only a PreferencesActivity host is given the screen.
    if (this.activity is PreferencesActivity) {
      (this.activity as PreferencesActivity).setPreferenceScreen(this.preferenceScreen)
    }

  }

  public override fun onPause() {
    super.onPause()
    this.preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
  }

  public override fun onResume() {
    super.onResume()
    // The listener is registered before the trimming below, so the value reset at the end also
    // goes through onSharedPreferenceChanged.
    this.preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    if (AndroidUtil.isTlsUpgradeEnabled()) {
      val options: Array<String> = this.getResources().getStringArray(ArrayResources.sslSdkOptions)
      val remainingOptions: MutableList<String> = options.toMutableList()
      // The higher index is removed first. Removing index 1 first would shift the entry at 4 down
      // to 3, and the wrong entry would be dropped.
      remainingOptions.removeAt(this.secondRemovedIndex)
      remainingOptions.removeAt(this.firstRemovedIndex)
      // Assumes the list is the first item on the screen; any other type there throws
      // ClassCastException.
      val listPreference: ListPreference = this.preferenceScreen.getPreference(0) as ListPreference
      // Entries and entry values receive the same list, so the stored value equals the shown text,
      // which applySslSdkSetting matches against.
      listPreference.setEntries(remainingOptions.toTypedArray())
      (this.preferenceScreen.getPreference(0) as ListPreference).setEntryValues(remainingOptions.toTypedArray())
      val presenter: PreferencesStore = ComponentFactory.createPreferencesStore()
      val settingType: PreferencesContract.SettingType = PreferencesContract.SettingType.SSLSdkSetting
      val currentSetting: Int = presenter.getIntSetting(settingType)
      // A stored 2 or 16 is rewritten to the default, and the list moves to its first remaining
      // option. Assigning value persists it and fires the change listener.
      if (currentSetting == 2 || currentSetting == 16) {
        this.mPreferencePresenter.setEnumSetting(settingType, PreferencesContract.SSLSdkSetting.SSLSDK_TLSV_DEFAULT)
        (this.preferenceScreen.getPreference(0) as ListPreference).value = remainingOptions[0]
      }
    }

  }

  public override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    if (key == null) {
      // A null key arrives when the preferences are cleared; there is no preference to look up
      // then.
      return
    }

    val preference: Preference? = this.preferenceScreen.findPreference<Preference>(key)
    KeyMapPreferences.trackMenuClick(preference)
    this.mPreferencePresenter.markPreferenceAsModified(key)
    if (preference is ListPreference) {
      // The list must hold a value when its key changes; the !! throws if it is null.
      val value: String = preference.value!!
      this.applySslSdkSetting(value, preference)
    }
  }
}
