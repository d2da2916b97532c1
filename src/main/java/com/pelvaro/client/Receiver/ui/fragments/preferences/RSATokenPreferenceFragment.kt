/*
 * Shows the RSA soft token's serial number and expiry date on a preference screen, and enables or
 * disables the token entries depending on whether a token is installed. onCreatePreferences
 * inflates the XML, gets the preferences store, hands the screen to a PreferencesActivity host,
 * registers a token-file broadcast receiver and does a first refresh. The receiver is given this
 * fragment as its IRefreshRSASoftoken callback, and that callback reloads the entries. While the
 * fragment is resumed, it marks each changed key as modified and saves checkbox changes as the
 * globally enabled setting.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.repository.softtoken.DeleteTokenDialogPreference
import com.pelvaro.client.Receiver.repository.softtoken.ShowPasscodePreference
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.util.AppLogger
import com.rsa.securidlib.exceptions.SecurIDLibException
import app.factory.ComponentFactory
import res.XmlResources
import com.pelvaro.client.softtoken.RSATokenManager
import com.pelvaro.client.Receiver.repository.softtoken.IRefreshRSASoftoken
import com.pelvaro.client.Receiver.repository.softtoken.RSATokenFileBroadcastReceiver

public class RSATokenPreferenceFragment : PreferenceFragmentCompat(), IRefreshRSASoftoken,
    SharedPreferences.OnSharedPreferenceChangeListener {
  private final val logTag: String = "RSATokenPreferenceFragment"

  /**
   * Kept so that onDestroyView unregisters the same receiver instance that onCreatePreferences
   * registered.
   */
  private var tokenListener: RSATokenFileBroadcastReceiver? = null

  /**
   * Assigned in onCreatePreferences. The change listener and saveGlobalEnabledSetting both use it,
   * so neither may run before that.
   */
  private lateinit var mPreferencePresenter: PreferencesStore

  private fun refreshTokenPreferences() {
    // These defaults remain when RSATokenManager cannot be created or queried. With no readable
    // token, every entry below ends up disabled.
    var serialNumber: String = ""
    var expirationDate: String = ""
    var tokenInstalled: Boolean = false

    val tokenSettingsCategory: Preference? = findPreference<Preference>("rsaSoftTokenSettingsKey")
    // A missing category is only logged. The lookups below search by key and do not depend on it.
    if (tokenSettingsCategory == null) {
      AppLogger.error(this.logTag, "Failed to find the RSA Token Management Preferences category!!")
    }

    try {
      val rsaTokenManager: RSATokenManager = RSATokenManager(this.activity)
      tokenInstalled = rsaTokenManager.isTokenInstalled()
      serialNumber = rsaTokenManager.serialNumber
      expirationDate = rsaTokenManager.expiryDateString
    } catch (e: Exception) {
      AppLogger.error(this.logTag, "Failed to create RSATokenManager to get Token preferences info! $e")
    }

    val tokenSerialNumber: Preference? = findPreference<Preference>("rsaSoftTokenSerialNumber")
    val tokenExpirationDate: Preference? = findPreference<Preference>("rsaSoftTokenExpirationDate")
    val deleteToken: Preference? = findPreference<DeleteTokenDialogPreference>("rsaDeleteToken")
    val showPasscode: Preference? = findPreference<ShowPasscodePreference>("rsaDisplayTokenPasscode")
    val rsaSoftTokenEnabledPreference: Preference? =
      findPreference<CheckBoxPreference>("rsaSoftTokenEnabledGlobally")
    // The ?. calls skip any key that is absent from the inflated XML instead of failing.
    tokenSerialNumber?.setSummary(serialNumber)
    tokenExpirationDate?.setSummary(expirationDate)
    tokenSerialNumber?.setEnabled(tokenInstalled)
    tokenExpirationDate?.setEnabled(tokenInstalled)
    deleteToken?.setEnabled(tokenInstalled)
    showPasscode?.setEnabled(tokenInstalled)
    // The global enable checkbox is also locked while no token is installed, so it can be toggled
    // only once a token exists.
    rsaSoftTokenEnabledPreference?.setEnabled(tokenInstalled)
  }

  private fun saveGlobalEnabledSetting(rsaSoftTokenEnabledPreference: CheckBoxPreference) {
    // The checkbox state goes through KeyMapPreferences and is stored under
    // RsaSoftTokenGloballyEnabledSetting.
    val checked: PreferencesContract.DefaultBoolean =
      KeyMapPreferences.toDefaultBoolean(rsaSoftTokenEnabledPreference)
    this.mPreferencePresenter.setEnumSetting(
        PreferencesContract.SettingType.RsaSoftTokenGloballyEnabledSetting,
        checked
    )
  }

  public override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    this.addPreferencesFromResource(XmlResources.rsaTokenPreferences)
    this.mPreferencePresenter = ComponentFactory.createPreferencesStore()
    // Only a PreferencesActivity host is given the screen; any other host gets nothing.
    if (this.activity is PreferencesActivity) {
      (this.activity as PreferencesActivity).setPreferenceScreen(this.preferenceScreen)
    }

    // The first refresh fills the entries right away instead of waiting for a broadcast.
    val receiver = RSATokenFileBroadcastReceiver(this)
    this.tokenListener = receiver
    RSATokenFileBroadcastReceiver.registerBroadcastReciever(receiver, this.activity)
    this.refreshTokenPreferences()
  }

  /**
   * Re-checks installation and reloads the entries. If isTokenInstalled throws
   * SecurIDLibException, the reload is skipped and the log reports false.
   */
  public override fun refreshRSASoftoken() {
    var tokenInstalled: Boolean = false

    try {
      tokenInstalled = RSATokenManager(this.activity).isTokenInstalled()
      this.refreshTokenPreferences()
    } catch (e: SecurIDLibException) {
    }

    AppLogger.info(this.logTag, "The RSA soft Token status is now isInstalled - $tokenInstalled")
  }

  public override fun onDestroyView() {
    // Releases the receiver registered in onCreatePreferences, using the stored instance.
    RSATokenFileBroadcastReceiver.unregisterBroadcastReciever(this.tokenListener, this.activity)
    super.onDestroyView()
  }

  public override fun onPause() {
    super.onPause()
    // Listening only between onResume and onPause means changes made while paused are neither
    // tracked nor marked as modified.
    this.preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
  }

  public override fun onResume() {
    super.onResume()
    this.preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
  }

  public override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    // SharedPreferences reports a null key when the preferences are cleared; nothing is tracked
    // then.
    if (key == null) {
      return
    }

    val preference: Preference? = this.preferenceScreen.findPreference<Preference>(key)
    KeyMapPreferences.trackMenuClick(preference)
    this.mPreferencePresenter.markPreferenceAsModified(key)
    // Any CheckBoxPreference on this screen is written as the globally enabled setting; other
    // preference types are only marked as modified.
    if (preference is CheckBoxPreference) {
      this.saveGlobalEnabledSetting(preference)
    }
  }
}
