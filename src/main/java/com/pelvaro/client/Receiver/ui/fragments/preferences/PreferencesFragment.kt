/*
 * Builds a settings screen whose content depends on which of three launch modes the navigation
 * arguments select: receiver display or keymap settings, a soft-keyboard screen, or the full store
 * settings screen. onCreatePreferences inflates the chosen XML, stores its root in prefScreen,
 * binds keymap preferences and hands the screen to the host activity. In store mode it also wires
 * click handlers that log analytics events and start activities or a bottom sheet. Edits flow back
 * through onSharedPreferenceChanged, which is registered in onResume, unregistered in onPause, and
 * writes into the PreferencesStore. The account detail row is detached during creation and
 * re-added later by a task posted to the activity's handler, once the store lookup yields a
 * non-empty name.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import com.pelvaro.client.Receiver.ui.activities.BaseActivity
import com.pelvaro.client.Receiver.ui.activities.FeedbackActivity
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.ui.customcomponents.preferences.AccountDetailPreference
import com.pelvaro.client.Receiver.ui.fragments.manageaccountfragment.ManageAccountsBottomSheetFragment
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.IntentHelper
import com.pelvaro.client.Receiver.util.ReceiverUtils
import com.pelvaro.client.Receiver.util.StoreRelatedCSTSettings
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.AppVersion
import com.google.android.material.snackbar.Snackbar
import app.analytics.AnalyticsTracker
import app.factory.ComponentFactory
import app.factory.ServiceFactory2 as ServiceFactory
import launcher.ActivityLauncher
import res.ResourceIds
import app.resources2.ResourceIdsSmall
import app.resources2.ViewIds
import flags.FeatureFlags
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.CancellationException

class PreferencesFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in every branch of onCreatePreferences before setupPreferenceScreen runs; the
     * listener registration methods and onSharedPreferenceChanged read it, so they depend on
     * onCreatePreferences having already run, as lateinit throws otherwise.
     */
    private lateinit var prefScreen: PreferenceScreen

    private val logTag: String = "PreferencesFragment"
    /**
     * Optional second preference; when non-null, its own SharedPreferences are registered and
     * unregistered alongside the screen's.
     */
    private var multiSelectPreference: MultiSelectListPreference? = null
    /**
     * The navArgs delegate resolves the arguments from the fragment's argument bundle, and the
     * args getter below reads it on every access.
     */
    private val argsDelegate = navArgs<PreferencesFragmentArgs>()
    private lateinit var preferencePresenter: PreferencesStore
    /**
     * Cached reference so the row can be reattached after removal, because findPreference no
     * longer finds a preference once it is out of the hierarchy.
     */
    private var accountDetailPreference: AccountDetailPreference? = null
    /**
     * Created in onCreatePreferences, passed to StoreRelatedCSTSettings, and cancelled in
     * onDestroy with a CancellationException.
     */
    private lateinit var supervisorJob: CompletableJob

    val args: PreferencesFragmentArgs
        get() = argsDelegate.value

    /**
     * Reattaches the cached account row to "accountscategory"; does nothing if the row was never
     * found or the current XML has no such category.
     */
    private fun addAccountPreference() {
        val accountCategory =
            findPreference<PreferenceCategory?>("accountscategory")
        val accountDetail = accountDetailPreference
        if (accountDetail != null && accountCategory != null) {
            accountCategory.addPreference(accountDetail)
        }
    }

    /**
     * Counterpart of addAccountPreference with the same null guards, so calling it on a layout
     * without the row or category is harmless.
     */
    private fun removeAccountPreference() {
        val accountCategory =
            findPreference<PreferenceCategory?>("accountscategory")
        val accountDetail = accountDetailPreference
        if (accountDetail != null && accountCategory != null) {
            accountCategory.removePreference(accountDetail)
        }
    }

    /**
     * The flags are checked in order: launchedFromReceiverActivity wins over
     * launchedFromReceiverActivitySnackBar, and if neither is set the store settings screen is
     * built.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Created before any branch so that onDestroy always finds it initialised, whatever mode
        // was chosen.
        supervisorJob = SupervisorJob()
        preferencePresenter = ComponentFactory.createPreferencesStore()
        if (args.launchedFromReceiverActivity) {
            // True only when the host is a PreferencesActivity launched for display settings; in
            // that case the display-settings XML replaces receiverPreferences.
            val isLargeScreenLayout = isLargeScreenLayout(activity)
            if (isLargeScreenLayout) {
                addPreferencesFromResource(ResourceIdsSmall.displaySettingsPreferences)
            } else {
                addPreferencesFromResource(ResourceIdsSmall.receiverPreferences)
            }
            // The non-null assertion requires addPreferencesFromResource to have produced a root
            // screen.
            prefScreen = preferenceScreen!!
            setupPreferenceScreen()
            // In the display-settings layout the screen-layout row is hidden and the resolution
            // list gets its own change listener.
            if (isLargeScreenLayout) {
                val screenLayoutPref =
                    preferenceScreen.findPreference<Preference>("screenLayoutKey")
                if (screenLayoutPref != null) {
                    screenLayoutPref.setVisible(false)
                }
                val sessionResolutionPref =
                    findPreference<Preference?>("sessionResolutionKey")
                if (sessionResolutionPref != null && context != null) {
                    if (sessionResolutionPref is ListPreference) {
                        // The listener applies the new resolution through the helper and then
                        // looks up the entry label for the chosen value. If that label equals the
                        // notice entry string, it shows a long toast. The label becomes the
                        // summary, and returning true lets the preference persist the value.
                        sessionResolutionPref.onPreferenceChangeListener =
                            androidx.preference.Preference.OnPreferenceChangeListener { preference, newValue ->
                                KeyMapPreferences.helper.applyResolutionPreference(
                                    preferencePresenter,
                                    resources,
                                    newValue as String,
                                    sessionResolutionPref
                                )
                                val entries = sessionResolutionPref.getEntries()
                                val idx = sessionResolutionPref.findIndexOfValue(newValue)
                                if (entries[idx] == getString(ResourceIds.resolutionNoticeEntry)) {
                                    Toast.makeText(
                                        context,
                                        resources.getString(ResourceIds.resolutionNoticeMessage),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                sessionResolutionPref.summary = entries[idx]
                                true
                            }
                    }
                }
            }
        } else if (args.launchedFromReceiverActivitySnackBar) {
            // Soft-keyboard mode only inflates and binds here; its changes are handled in the
            // snackbar branch of onSharedPreferenceChanged.
            addPreferencesFromResource(ResourceIdsSmall.softKeyboardPreferences)
            prefScreen = preferenceScreen!!
            setupPreferenceScreen()

        } else {
            addPreferencesFromResource(ResourceIdsSmall.storePreferences)
            // Reset so that register and unregister skip the extra listener in store mode.
            multiSelectPreference = null
            prefScreen = preferenceScreen!!
            setupPreferenceScreen()
            // Puts the store id into the advanced-settings row's extras bundle; safe calls skip
            // this silently when the row or its extras are absent.
            findPreference<Preference>("advancedSettingsKey")?.extras?.putString("storeId", args.storeID)

            AppLogger.error(logTag, "Adding Store related settings")

            val context = getContext()
            var storeRelatedCSTSettings: StoreRelatedCSTSettings? = null
            // StoreRelatedCSTSettings is built only when a context exists. Its callback navigates
            // to the CST destination, passing edit permission from the host's
            // isSdCardAccessAllowed and the store list as an array. The cast assumes a
            // PreferencesActivity host.
            if (context != null) {
                storeRelatedCSTSettings = StoreRelatedCSTSettings(
                    context, prefScreen, args.storeID,
                    supervisorJob,
                    Dispatchers.IO
                ) { cstStoreListData ->
                    val action = ActionFactory.toCstAction()
                    findNavController().navigate(
                        action
                            .setAllowEdit((activity as PreferencesActivity).isSdCardAccessAllowed)
                            .setStoreList(cstStoreListData.toTypedArray<CSTStoreListData>())
                    )
                }
            }

            storeRelatedCSTSettings?.showStoreRelatedSettings()

            // The switch mirrors the stored int: any nonzero value shows as checked and 0 as
            // unchecked.
            val audioSetting = preferencePresenter
                .getIntSetting(PreferencesContract.SettingType.AudioSetting)
            val audioSettingsPref =
                findPreference<SwitchPreference?>("audioSettingsKey")
            audioSettingsPref?.isChecked = audioSetting != 0

            val helpFaq =
                findPreference<Preference?>("help")
            // One map is shared by every click listener below. All of them write the same single
            // key, and most clear the map first, so each event carries one entry.
            val customDimensions = LinkedHashMap<String?, String?>()
            if (helpFaq != null) {
                helpFaq.setOnPreferenceClickListener { preference: Preference? ->
                    customDimensions.put("Click_Menu_Normal_Category", helpFaq?.key.toString())
                    AnalyticsTracker.getInstance().trackEvent(
                        "Click_Menu_Preference",
                        customDimensions
                    )
                    val activity = requireActivity()
                    startActivity(IntentHelper.createWebIntent(activity))
                    true
                }
            }

            val sendFeedback =
                findPreference<Preference?>("sendFeedback")
            if (sendFeedback != null) {
                sendFeedback.setOnPreferenceClickListener { preference: Preference? ->
                    val i = Intent(activity, ComponentFactory.getFeedbackActivityClass())
                    val b = Bundle()
                    b.putInt(
                        "FeedbackAction",
                        BaseActivity.FeedBackChoice.SendFeedback.ordinal
                    )
                    i.putExtras(b)
                    ActivityLauncher.start(activity as Activity, i)
                    customDimensions.clear()
                    customDimensions["Click_Menu_Normal_Category"] = sendFeedback?.key.toString()
                    AnalyticsTracker.getInstance().trackEvent(
                        "Click_Menu_Preference",
                        customDimensions
                    )
                    true
                }
            }

            val about = findPreference<Preference?>("about")
            val aboutFormat = resources.getString(ResourceIds.aboutVersionFormat)
            val versionParts = "25.11.0".split(".").toList()
            val appVersionToDisplay = "25.11.0.62" + String.format(
                " (%02d%02d)",
                versionParts[0].toInt(),
                versionParts[1].toInt()
            )
            if (about != null) {
                about.summary = String.format(aboutFormat, appVersionToDisplay)
            }
            if (about != null) {
                // Starts the about activity only while the fragment is still attached, and logs
                // the click even if it is not.
                about.setOnPreferenceClickListener { preference: Preference? ->
                    val currentContext = getActivity()
                    if (currentContext != null) {
                        ActivityLauncher.startClass(
                            currentContext,
                            ComponentFactory.getAboutActivityClass()
                        )
                    }
                    customDimensions.clear()
                    customDimensions["Click_Menu_Normal_Category"] = about?.key.toString()
                    AnalyticsTracker.getInstance().trackEvent(
                        "Click_Menu_Preference",
                        customDimensions
                    )
                    true
                }
            }

            val storeRepository = ServiceFactory.createStoreRepository()

            val userInput = storeRepository.getStoreWrapper(args.storeID)
            // A store that is not found counts as not roaming.
            val isRoamingModeOn = (userInput?.store?.isRoaming == true)

            val shieldSetting = findPreference<Preference?>("shieldSettingsKey")
            val appRelatedSettingsCategory =
                findPreference<PreferenceCategory?>("appRelatedSettingsKey")
            // The shield row is kept only when the feature flag is enabled for this store and the
            // store is roaming; otherwise it is removed from the app-related category.
            if (!FeatureFlags.getInstance()
                    .isFeatureEnabled(ResourceIds.shieldFeatureFlag, args.storeID) || !isRoamingModeOn
            ) {
                AppLogger.error(logTag, "Remove shield settings from preferences")
                shieldSetting?.let { appRelatedSettingsCategory?.removePreference(it) }
            }

            val rateOnPlayStore =
                findPreference<Preference?>("rateOnPlayStore")
            // The cast requires "helpAndSupportKey" to exist and to be a PreferenceCategory.
            val helpAndSupportCategory =
                findPreference<Preference>("helpAndSupportKey") as PreferenceCategory
            // Tablets lose the rating row. On other devices, tapping it shows the rating prompt
            // with the current version name.
            if (PlatformUtils.isTablet(context)) {
                rateOnPlayStore?.let { helpAndSupportCategory.removePreference(it) }
            } else if (rateOnPlayStore != null) {
                rateOnPlayStore.setOnPreferenceClickListener { preference: Preference? ->
                    FeedbackActivity.showRatingPrompt(
                        activity,
                        true,
                        AppVersion.getVersionName(
                            getContext()
                        )
                    )
                    customDimensions.clear()
                    customDimensions["Click_Menu_Normal_Category"] = rateOnPlayStore?.key.toString()
                    AnalyticsTracker.getInstance().trackEvent(
                        "Click_Menu_Preference",
                        customDimensions
                    )
                    true
                }
            }

            val manageAccounts =
                findPreference<Preference?>("manageAccounts")
            if (manageAccounts != null) {
                manageAccounts.setOnPreferenceClickListener { preference: Preference? ->
                    val bottomSheetFragment = ManageAccountsBottomSheetFragment()
                    bottomSheetFragment.show(
                        requireActivity().getSupportFragmentManager(),
                        "bottomSheet"
                    )
                    customDimensions.clear()
                    customDimensions["Click_Menu_Normal_Category"] = manageAccounts?.key.toString()
                    AnalyticsTracker.getInstance().trackEvent(
                        "Click_Menu_Preference",
                        customDimensions
                    )
                    true
                }
            }
        }

        // Runs in every mode: the account row is cached and detached, so it stays hidden until the
        // task posted in onActivityCreated decides whether to show it.
        val accountDetailPref =
            findPreference<AccountDetailPreference?>("accountdetail")
        if (accountDetailPref != null) {
            accountDetailPreference = accountDetailPref
            removeAccountPreference()
        }
    }

    /**
     * A null activity or any host other than PreferencesActivity gives false.
     */
    fun isLargeScreenLayout(activity: FragmentActivity?): Boolean {
        return activity != null && (activity is PreferencesActivity) && (activity as PreferencesActivity).isDisplaySettingsLaunch
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity is PreferencesActivity) {
            val activity = (activity as PreferencesActivity)
            // Posted to the activity's handler; if the handler is null nothing runs and the
            // account row stays removed. An empty store id, an unknown store or an empty store
            // name all keep it removed. Otherwise the row gets the name and details, the handler
            // and the store nickname, then is re-added.
            activity.handler?.post(Runnable {
                val storeID = args.storeID
                if (storeID.isNotEmpty()) {
                    val userInput = ServiceFactory.createStoreRepository()
                        .getStoreWrapper(args.storeID)
                    if (userInput == null) {
                        removeAccountPreference()
                    } else {
                        val storeInfo = ReceiverUtils.buildStoreInfo(userInput)
                        if (storeInfo.storeName.isNotEmpty()) {
                            accountDetailPreference
                                ?.setStoreDetails(storeInfo.storeName, storeInfo.storeDetails)
                            accountDetailPreference
                                ?.setUiThreadHandler(activity.handler)
                            accountDetailPreference?.storeKey = userInput.store.nickname
                            addAccountPreference()
                        } else {
                            removeAccountPreference()
                        }
                    }
                } else {
                    removeAccountPreference()
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the job handed to StoreRelatedCSTSettings once the fragment is finally
        // destroyed.
        supervisorJob.cancel(CancellationException("Cancelling since fragment is being destroyed"))
    }

    override fun onPause() {
        super.onPause()
        // Paired with registration in onResume, so changes are delivered only while the fragment
        // is resumed.
        unregisterPreferenceListeners()
    }

    override fun onResume() {
        super.onResume()
        // The toolbar title is reset on every resume, because this fragment may be returned to
        // from another screen in the same activity.
        if (activity is PreferencesActivity) {
            (activity as PreferencesActivity).setToolbarTitle(ResourceIds.preferencesTitle)
        }
        registerPreferenceListeners()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key (delivered when preferences are cleared) is ignored, so nothing is tracked or
        // marked as modified.
        if (key == null) {
            return
        }
        // pref is null when the key belongs to no row on this screen; it is still passed to
        // trackMenuClick.
        val pref = (prefScreen as PreferenceScreen).findPreference<Preference?>(key)
        KeyMapPreferences.helper.trackMenuClick(pref)
        // Every non-null key is marked as modified, whatever the mode.
        preferencePresenter.markPreferenceAsModified(key)
        // The branches mirror onCreatePreferences: receiver mode rebinds all keymap preferences,
        // snackbar mode copies a checkbox value into AllowSoftKeyboardSetting, and store mode
        // reacts only to the audio switch.
        if (args.launchedFromReceiverActivity) {
            KeyMapPreferences.helper.bindKeyMapPreference(
                preferenceScreen!!,
                requireContext(),
                preferencePresenter
            )
        } else if (args.launchedFromReceiverActivitySnackBar) {

            if (pref is CheckBoxPreference) {
                val b = KeyMapPreferences.helper.toDefaultBoolean(pref)
                preferencePresenter.setEnumSetting(
                    PreferencesContract.SettingType.AllowSoftKeyboardSetting,
                    b
                )
            }
        } else if (key == "audioSettingsKey") {
            val audioSettingsPref =
                findPreference<SwitchPreference?>("audioSettingsKey")
            // An unchecked switch gives AUDIO_DISABLED, while a checked or missing switch gives
            // AUDIO_ENABLE_ALL; the same condition picks the message below.
            val audioSetting = if (audioSettingsPref != null && !audioSettingsPref.isChecked)
                PreferencesContract.AudioSetting.AUDIO_DISABLED
            else
                PreferencesContract.AudioSetting.AUDIO_ENABLE_ALL

            preferencePresenter.setEnumSetting(
                PreferencesContract.SettingType.AudioSetting,
                audioSetting
            )

            val toastMsgResId = if (audioSettingsPref != null && !audioSettingsPref.isChecked)
                ResourceIds.audioDisabledMessage
            else
                ResourceIds.audioEnabledMessage

            val toastMsg = getString(toastMsgResId)
            // The snackbar is anchored to a view in the host activity; requireViewById throws if
            // that view is missing.
            val activity = getActivity() as FragmentActivity
            Snackbar.make(
                activity.requireViewById<View>(ViewIds.snackbarAnchor),
                toastMsg, Snackbar.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Mirrors registerPreferenceListeners exactly, so that each registered listener is also
     * removed.
     */
    private fun unregisterPreferenceListeners() {
        val sharedPreferences = prefScreen.getSharedPreferences()
        sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        if (multiSelectPreference != null) {
            val preferences = multiSelectPreference!!.getSharedPreferences()
            if (preferences != null) {
                preferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }

    private fun registerPreferenceListeners() {
        val sharedPreferences = prefScreen.getSharedPreferences()
        sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        if (multiSelectPreference != null) {
            val preferences = multiSelectPreference!!.getSharedPreferences()
            if (preferences != null) {
                preferences.registerOnSharedPreferenceChangeListener(this)
            }
        }
    }

    /**
     * Called once per branch after prefScreen is set. It binds the keymap preferences and, when
     * hosted by PreferencesActivity, hands the screen to it. requireContext requires the fragment
     * to be attached.
     */
    private fun setupPreferenceScreen() {
        KeyMapPreferences.helper.bindKeyMapPreference(
            prefScreen,
            requireContext(),
            preferencePresenter
        )
        if (activity is PreferencesActivity) {
            val activity = (activity as PreferencesActivity)
            activity.setPreferenceScreen(prefScreen)
        }
    }

    companion object
}
