/*
 * Shows the advanced settings screen: it inflates the preference XML, removes entries that feature
 * flags, launch arguments, usage-stats policy or the MDM mode rule out, and seeds some stored
 * values before the user sees them. While the fragment is resumed, onSharedPreferenceChanged
 * receives each change and dispatches it by widget type and key to a save helper that writes it
 * into the PreferencesStore. Turning usage stats on or off offers a restart, done either through
 * an alarm or through a full-screen notification. A GACS channel change is checked in a coroutine
 * that fetches a configuration URI and validates it. The new channel is kept in
 * backupGacsChannelKey if valid; otherwise the backup is written back, and
 * gacsChannelRestorePending makes the resulting second change callback show an error instead of
 * validating again.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import app.analytics.AnalyticsTracker
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DefaultBoolean
import com.pelvaro.client.Receiver.contracts.PreferencesContract.OrientationSetting
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SettingType
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.mdm.PolicyRefreshWorker
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity
import com.pelvaro.client.Receiver.ui.activities.ShortcutHelper
import com.pelvaro.client.Receiver.ui.activities.SplashActivity
import com.pelvaro.client.Receiver.usecases.UseCase
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.NotificationUtility
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl
import com.pelvaro.client.Receiver.util.autoconfig.utils.ServiceFactory
import com.pelvaro.hdx.client.ClientUtil
import com.pelvaro.hdx.client.DeviceUuid
import app.factory.ComponentFactory
import app.factory.ServiceFactory2
import app.factory.ServiceLocator
import flags.FeatureFlags
import app.talmeren.ManagedConfigManager
import app.talmeren.MdmPolicy
import resources.R
import java.net.URI
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives change callbacks only between onResume and onPause, so anything written during
 * onCreatePreferences is not dispatched to the save helpers.
 */
class AdvancedPreferenceFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by restoreBackupGacsChannel just before it rewrites gacsChannelKey, and cleared by
     * onGacsChannelRejected. While true, the next GACS change callback is treated as the restore
     * echo rather than a new user choice.
     */
    private var gacsChannelRestorePending = false
    private val logTag = "AdvancedPreferenceFragment"

    //Accessing args in a Fragment
    val args : AdvancedPreferenceFragmentArgs by navArgs()

    /**
     * Presenter that reads and stores the preference values
     */
    private lateinit var mPreferencePresenter: PreferencesStore

    /**
     * Set preference UI
     *
     * @param savedInstanceState a bundle with the saved instance
     * @param rootKey to determine where to inflate the preferences
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The XML must be inflated before any findPreference or removePreference call below, since
        // every pruning step works on this screen.
        addPreferencesFromResource(R.xml.settings_advanced)
        // Assigned before configureOptionalPrefs runs, because that method reads and writes EDT
        // settings through the store.
        mPreferencePresenter = ComponentFactory.createPreferencesStore()

        // The hosting activity keeps its own reference to this screen; onGacsPrefChange hands it
        // over again after a successful channel change.
        if (activity is PreferencesActivity) {
            (activity as PreferencesActivity).preferenceScreen = preferenceScreen
        }

        configureOptionalPrefs()

        // When the flag is off for this store, the stored setting is forced to False as well as
        // hidden. A value saved earlier therefore cannot stay in effect with no switch left to
        // change it.
        val floatingWindowEnabled = FeatureFlags.getInstance()
            .isFeatureEnabled(R.string.key_floating_window, args.storeId)
        if (!floatingWindowEnabled) {
            val floatingWindowPref = findPreference("floatingWindowKey") as SwitchPreference?
            mPreferencePresenter.setEnumSetting(SettingType.FloatingWindow, DefaultBoolean.False)
            if (floatingWindowPref != null) {
                floatingWindowPref.isChecked = false
                preferenceScreen.removePreference(floatingWindowPref)
            }
        }

        // Usage stats are hidden when AndroidUtil reports them disabled or when the
        // managed-configuration CEIP policy disables them. The stored value is set to False in
        // either case.
        if (AndroidUtil.isUsageStatsDisabled() ||
            MdmPolicy.isCeipDisabled(ManagedConfigManager.getRestrictionsManager())
        ) {
            val usageStatsPref =
                preferenceManager.findPreference("usageStats") as CheckBoxPreference?
            mPreferencePresenter.setEnumSetting(SettingType.UsageStats, DefaultBoolean.False)
            usageStatsPref?.isChecked = false
            preferenceScreen.removePreference(usageStatsPref!!)
        }

        // The four delay fields and the parallel-connect checkbox are looked up together because
        // they are shown or removed as one group.
        val tcpConnectDelayPref =
            preferenceManager.findPreference("tcpConnectDelaySetting") as EditTextPreference?
        val udpConnectDelayPref =
            preferenceManager.findPreference("udpConnectDelaySetting") as EditTextPreference?
        val tcpReConnectDelayPref =
            preferenceManager.findPreference("tcpReConnectDelaySetting") as EditTextPreference?
        val udpReConnectDelayPref =
            preferenceManager.findPreference("udpReConnectDelaySetting") as EditTextPreference?
        val parallelConnectPref =
            preferenceManager.findPreference("parallelConnect") as CheckBoxPreference?
        if (AndroidUtil.isDelaySettingsEnabled()) {
            // Delay values are entered as plain numbers of seconds
            tcpConnectDelayPref?.summary = "${tcpConnectDelayPref?.text} seconds"
            // TYPE_CLASS_NUMBER without signed or decimal flags gives a digits-only keyboard,
            // which is the input the save helpers pass to toLong. The same binding is repeated for
            // each of the four fields.
            tcpConnectDelayPref?.setOnBindEditTextListener { editText: EditText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            }
            udpConnectDelayPref?.summary = "${udpConnectDelayPref?.text} seconds"
            udpConnectDelayPref?.setOnBindEditTextListener { editText: EditText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            }
            tcpReConnectDelayPref?.summary = "${tcpReConnectDelayPref?.text} seconds"
            tcpReConnectDelayPref?.setOnBindEditTextListener { editText: EditText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            }
            udpReConnectDelayPref?.summary = "${udpReConnectDelayPref?.text} seconds"
            udpReConnectDelayPref?.setOnBindEditTextListener { editText: EditText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            }
        } else {
            // Parallel connect is removed only in this branch; when delay settings are enabled it
            // is left as inflated.
            preferenceScreen.removePreference(tcpConnectDelayPref!!)
            preferenceScreen.removePreference(udpConnectDelayPref!!)
            preferenceScreen.removePreference(tcpReConnectDelayPref!!)
            preferenceScreen.removePreference(udpReConnectDelayPref!!)
            preferenceScreen.removePreference(parallelConnectPref!!)
        }

        // These run after all pruning. syncBackupGacsChannel may commit gacsChannelKey here
        // without starting validation, because the change listener is not registered yet.
        configureRefreshPolicy()
        syncBackupGacsChannel()
        ensureClientName()
    }

    /**
     * Bound as the click listener in configureRefreshPolicy. Returning true marks the click as
     * handled.
     */
    private fun onRefreshPolicyClicked(preference: Preference): Boolean {
        AppLogger.info(logTag, "Refresh Policy clicked")
        val policyRefreshRequest = OneTimeWorkRequest.Builder(PolicyRefreshWorker::class.java).build()
        // With no attached context nothing is enqueued. Unique work with KEEP means a click while
        // an earlier refresh is still pending does not queue a second one.
        context?.let {
            WorkManager.getInstance(it).enqueueUniqueWork("PolicyRefreshWorker_TAG", ExistingWorkPolicy.KEEP, policyRefreshRequest)
        }
        return true
    }

    /**
     * Saves a changed preference
     *
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // On newer Android versions a clear() of the preferences is reported with a null key, and
        // there is nothing to save for that.
        if (key == null) {
            return
        }
        // Null for keys that have no widget on this screen, such as backupGacsChannelKey. For
        // those, none of the type branches below match, so only tracking and the modified mark
        // run.
        val preference = preferenceScreen.findPreference<Preference>(key)
        KeyMapPreferences.helper.trackMenuClick(preference)
        // Every non-null key is marked as modified before dispatch, including keys that no branch
        // below saves.
        mPreferencePresenter.markPreferenceAsModified(key)
        if (preference is CheckBoxPreference) {
            when (key) {
                "usageStats" -> saveUsageStats(preference)
                "clipboardAccess" -> saveClipboardAccess(preference)
                "parallelConnect" -> saveParallelConnect(preference)
                "autoUSB" -> mPreferencePresenter.setEnumSetting(
                        SettingType.AutoUsbRedirection,
                        KeyMapPreferences.helper.toDefaultBoolean(preference)
                    )
                "allowlegacystoreaccess" -> saveAllowLegacyStoreAccess(preference)
                "edtStackParameters" -> saveEdtStackParameters(preference)
                "askBeforeExiting" -> saveAskBeforeExiting(preference)
                "keepscreenOnKey" -> saveKeepDisplayOn(preference)
                "strictcertificatevalidation" -> saveStrictCertificateValidation(preference)
                "DisableChannelMonitoringWarnings" -> mPreferencePresenter.setEnumSetting(
                        SettingType.DisableChannelMonitoringWarnings,
                        KeyMapPreferences.helper.toDefaultBoolean(preference)
                    )
                "pinToHomeScreen" -> savePinToHomeScreen(preference)
                "edtSetting" -> saveEdtSetting(preference)
            }
        } else if (preference is ListPreference) {
            // Only two list keys are handled; any other ListPreference change is marked modified
            // but not saved here.
            val value = preference.value
            if (key == "displayOrientationKey") {
                saveOrientation(value!!, preference)
            } else if (key == "gacsChannelKey") {
                // The read-only application context is passed in rather than the fragment, because
                // validation continues inside a coroutine after this call returns.
                AppLogger.info(logTag, "GACS channel changed $value")
                val appCtx = CitrixApplication.getAppContext()
                onGacsPrefChange(preference, appCtx)
            }
        } else if (preference is EditTextPreference) {
            // Each delay key has its own helper, but all four parse the text the same way and
            // store it as a long number of seconds.
            when (key) {
                "tcpReConnectDelaySetting" -> saveTcpReConnectDelay(preference)
                "tcpConnectDelaySetting" -> saveTcpConnectDelay(preference)
                "udpReConnectDelaySetting" -> saveUdpReConnectDelay(preference)
                "udpConnectDelaySetting" -> saveUdpConnectDelay(preference)
                "clientName" -> saveClientName(preference)
            }
        } else if (preference is SwitchPreference) {
            // This is the same setting that onCreatePreferences forces to False when the
            // floating-window flag is off.
            if (key == "floatingWindowKey") {
                saveFloatingWindow(preference)
            }
        }
    }

    private fun saveFloatingWindow(preference: SwitchPreference) {
        // A checked switch stores DefaultBoolean.True and an unchecked one stores False.
        val value = if (preference.isChecked) DefaultBoolean.True else DefaultBoolean.False
        mPreferencePresenter.setEnumSetting(SettingType.FloatingWindow, value)
    }

    /**
     * Called at the end of onCreatePreferences. A name that saveClientName stored as empty is
     * replaced here the next time the screen is created.
     */
    fun ensureClientName() {

        val name = mPreferencePresenter.getStringSetting(SettingType.clientName)
        val clientNamePref: EditTextPreference? =
            preferenceManager.findPreference("clientName") as EditTextPreference?

        if (name == null || name.isEmpty()) {
            // The default is the literal prefix "roid" followed by the device id, so an id "abc"
            // gives "roidabc". The generated name is written to the store, the field and the
            // summary, and reported as an analytics property.
            val newName = "roid${DeviceUuid.getDeviceId(context)}"
            mPreferencePresenter.setStringSetting(SettingType.clientName, newName)
            clientNamePref?.text = newName
            clientNamePref?.summary = newName
            AnalyticsTracker.getInstance().setProperty("Default_Client_Name", newName)
        } else {
            AppLogger.error(logTag, "Client name already set to $name, not overriding")
            clientNamePref?.summary = name
        }
    }

    /**
     * Apply display orientation setting based on the user choice
     * and sets a summary on the preference list
     *
     * @param selectedValue the user's preferred orientation
     * @param preference reference to the preference list control
     */
    private fun saveOrientation(selectedValue: String, preference: ListPreference) {
        // The match is against localized labels and ignores case. Any value that is neither the
        // landscape nor the portrait label, including the auto label, becomes ORIENTATION_AUTO.
        val orientation: OrientationSetting =
            if (resources.getString(R.string.pref_text_display_orientation_landscape)
                    .equals(selectedValue, true)
            ) {
                OrientationSetting.ORIENTATION_LANDSCAPE
            } else if (resources.getString(R.string.pref_text_display_orientation_portrait)
                    .equals(selectedValue, true)
            ) {
                OrientationSetting.ORIENTATION_PORTRAIT
            } else {
                OrientationSetting.ORIENTATION_AUTO
            }

        mPreferencePresenter.setEnumSetting(SettingType.OrientationSetting, orientation)
        // The summary shows the raw selected value, not the enum that was stored.
        preference.summary = selectedValue
    }

    /**
     * Only this checkbox asks for a restart; the other checkbox helpers just store the value.
     */
    private fun saveUsageStats(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(SettingType.UsageStats, enumValue)
        showRestartDialog(enumValue)
    }

    private fun saveClipboardAccess(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(SettingType.ClipboardSetting, enumValue)
    }

    private fun saveParallelConnect(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(SettingType.parallelConnect, enumValue)
    }

    /**
     * EDTSetting and UserEDTSetting both get the user's choice. configureOptionalPrefs later
     * rebuilds EDTSetting from UserEDTSetting, so UserEDTSetting is the one that lasts.
     */
    private fun saveEdtSetting(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(
            SettingType.EDTSetting,
            enumValue
        )
        mPreferencePresenter.setEnumSetting(SettingType.UserEDTSetting, enumValue)
    }

    private fun savePinToHomeScreen(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(SettingType.PinToHomeScreen, enumValue)
    }

    private fun saveEdtStackParameters(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(SettingType.EDTStackParameters, enumValue)
    }

    private fun saveAskBeforeExiting(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(SettingType.AskBeforeExiting, enumValue)
    }

    private fun saveStrictCertificateValidation(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(SettingType.StrictCertificateValidation, enumValue)
    }

    private fun saveAllowLegacyStoreAccess(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(SettingType.AllowLegacyStoreAccess, enumValue)
    }

    private fun saveKeepDisplayOn(preference: Preference) {
        val enumValue: DefaultBoolean =
            KeyMapPreferences.helper.toDefaultBoolean(preference)
        mPreferencePresenter.setEnumSetting(SettingType.KeepDisplayOn, enumValue)
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a cleared field stores "".
     * ensureClientName then regenerates a default name on the next screen creation.
     */
    private fun saveClientName(preference: EditTextPreference) {
        val name = if (TextUtils.isEmpty(preference.text)) {
            ""
        } else {
            preference.text
        }
        mPreferencePresenter.setStringSetting(SettingType.clientName, name)
        preference.summary = name
    }

    /**
     * Empty or null text stores 0; otherwise the digits are parsed, so "15" stores 15L and the
     * summary shows "15 seconds".
     */
    private fun saveTcpConnectDelay(preference: EditTextPreference) {
        val value = if (TextUtils.isEmpty(preference.text)) {
            0L
        } else {
            preference.text!!.toLong()
        }
        mPreferencePresenter.setLongSetting(SettingType.tcpConnectDelaySetting, value)
        preference.summary = "$value seconds"
    }

    private fun saveTcpReConnectDelay(preference: EditTextPreference) {
        val value = if (TextUtils.isEmpty(preference.text)) {
            0L
        } else {
            preference.text!!.toLong()
        }
        mPreferencePresenter.setLongSetting(SettingType.tcpReConnectDelaySetting, value)
        preference.summary = "$value seconds"
    }

    private fun saveUdpConnectDelay(preference: EditTextPreference) {
        val value = if (TextUtils.isEmpty(preference.text)) {
            0L
        } else {
            preference.text!!.toLong()
        }
        mPreferencePresenter.setLongSetting(SettingType.udpConnectDelaySetting, value)
        preference.summary = "$value seconds"
    }

    private fun saveUdpReConnectDelay(preference: EditTextPreference) {
        val value = if (TextUtils.isEmpty(preference.text)) {
            0L
        } else {
            preference.text!!.toLong()
        }
        mPreferencePresenter.setLongSetting(SettingType.udpReConnectDelaySetting, value)
        preference.summary = "$value seconds"
    }

    /**
     * The dialog has two versions. When isUihdxEnabled is true it uses the UIHDX message with
     * plain OK and Cancel; otherwise it uses the restart message with "restart now" and "restart
     * later" buttons.
     */
    private fun showRestartDialog(valueChangedTo: DefaultBoolean) {
        val dialogBuilder = android.app.AlertDialog.Builder(activity)
        dialogBuilder.setTitle(R.string.session_reliability)
        val restartMessage: Int
        val okText: Int
        val cancelText: Int

        if (KeyMapPreferences.helper.isUihdxEnabled()) {
            restartMessage = R.string.restart_confirmation_uihdx_message
            okText = android.R.string.ok
            cancelText = android.R.string.cancel
        } else {
            restartMessage = R.string.restart__confirmation_message
            okText = R.string.restart_now
            cancelText = R.string.restart_later
        }
        dialogBuilder
            .setMessage(restartMessage)
            .setPositiveButton(
                okText
            ) { _, _ -> onRestartConfirmed() }
            .setNegativeButton(
                cancelText
            ) { dialog, _ -> onRestartCancelled(dialog) }

        // getButton returns the buttons only after the dialog has been shown, so the styling below
        // must follow show().
        val alertBox = dialogBuilder.create()
        alertBox.show()

        val messageBoxOkButton = alertBox.getButton(DialogInterface.BUTTON_POSITIVE) as TextView
        val messageBoxCancelButton = alertBox.getButton(DialogInterface.BUTTON_NEGATIVE) as TextView
        messageBoxOkButton.setTextColor(
            resources
                .getColor(R.color.theme_default_primary, requireActivity().theme)
        )
        // Clearing the transformation method removes the theme's all-caps text transform, so the
        // button labels appear as written in resources.
        messageBoxOkButton.transformationMethod = null

        messageBoxCancelButton.setTextColor(
            resources
                .getColor(R.color.theme_default_primary, requireActivity().theme)
        )
        messageBoxCancelButton.transformationMethod = null
    }

    /**
     * Runs only from the dialog's positive button. Both branches make an intent to SplashActivity
     * and then exit the app, so the relaunch must be scheduled before exitApp.
     */
    private fun onRestartConfirmed() {
        val intent = Intent(activity, SplashActivity::class.java)
        // A random request code keeps this PendingIntent from matching one created by an earlier
        // restart.
        val mPendingIntentId = ClientUtil.nextRandomInt()

        val pendingIntent: PendingIntent
        // When isUihdxEnabled is true, the relaunch is offered through a full-screen notification.
        // Otherwise it is scheduled with an alarm, and the earlier intent with the same code is
        // cancelled instead of updated.
        if (KeyMapPreferences.helper.isUihdxEnabled()) {
            pendingIntent = PendingIntent.getActivity(
                requireActivity().baseContext, mPendingIntentId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            showCallNotification(pendingIntent)
        } else {
            pendingIntent = PendingIntent.getActivity(
                requireActivity().baseContext, mPendingIntentId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The indexed assignment below is Kotlin operator syntax for AlarmManager.set with
            // type RTC, trigger time and intent. RTC uses wall-clock time and does not wake a
            // sleeping device.
            val mgr = requireActivity().baseContext
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager

            //Restart app after 100 milli seconds(using AlarmManager)
            mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] =
                pendingIntent
        }
        AndroidUtil.exitApp(requireActivity())
    }

    /**
     * Turns an adaptive icon into a bitmap at its intrinsic size for use as the notification's
     * large icon. Bitmap.createBitmap rejects a width or height of zero or less.
     */
    private fun createIconBitmap(drawable: AdaptiveIconDrawable): Bitmap {
        val width: Int = drawable.getIntrinsicWidth()
        val height: Int = drawable.getIntrinsicHeight()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The bounds must match the canvas, or the drawable draws at whatever bounds it already
        // has.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The pending intent is the one built in onRestartConfirmed, so tapping the notification or
     * opening it full screen starts SplashActivity.
     */
    private fun showCallNotification(pendingIntent: PendingIntent) {
        val notificationHelper = NotificationUtility()

        val backgroundDrawable =
            ResourcesCompat.getDrawable(
                resources,
                R.color.apple_icon_background,
                requireActivity().theme
            )
        val foregroundDrawable =
            ResourcesCompat.getDrawable(
                resources,
                R.mipmap.ic_launcher_background,
                requireActivity().theme
            )
        // The color and mipmap drawables are combined into one adaptive icon before being turned
        // into a bitmap.
        val drawable = AdaptiveIconDrawable(backgroundDrawable, foregroundDrawable)
        // The "Settings" channel is created before the builder below refers to it by the same id;
        // on Android 8 and later, a notification on a channel that does not exist is not shown.
        notificationHelper.createNotificationChannel(
            requireActivity().baseContext,
            "Settings",
            NotificationManager.IMPORTANCE_HIGH
        )

        val b =
            notificationHelper.getNotificationBuilder(
                requireActivity().baseContext,
                "Settings"
            )
        b.setSmallIcon(R.drawable.ic_full_launcher_mark)
        b.setColorized(true)
        b.setColor(
            getResources().getColor(
                R.color.apple_icon_background,
                requireActivity().theme
            )
        )
        b.setLargeIcon(createIconBitmap(drawable))
        b.setContentTitle(getString(R.string.restart_session))
        b.setContentText(getString(R.string.restart_notification_message))
        // The call category together with a full-screen intent asks the system to show this at
        // high priority, which matches the IMPORTANCE_HIGH channel. autoCancel removes the
        // notification once it is tapped.
        b.setCategory(NotificationCompat.CATEGORY_CALL)
        b.setFullScreenIntent(pendingIntent, true)
        b.setAutoCancel(true)
        val mgr =
            requireActivity().baseContext.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager

        val notification = b.build()
        // The fixed id 0 means that a later restart notification replaces this one instead of
        // stacking.
        mgr.notify(0, notification)
    }

    private fun onRestartCancelled(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause limits saving to the resumed screen, so
        // changes written during creation are not dispatched.
        preferenceScreen.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Adapts the GACS URI lookup to the use-case interface. It takes no input, and
     * DiscoveryControllerImplWrapper delivers the result through the callback.
     */
    class GetConfigUriCoroutine() :
        CustomUseCase<Void, List<URI>> {
        override fun run(
            requestValues: Void?,
            useCaseCallback: UseCase.UseCaseCallback<List<URI>>
        ) {
            DiscoveryControllerImplWrapper().getUriFromGACS(useCaseCallback)
        }
    }

    /**
     * Runs the request on the IO dispatcher so the lookup stays off the main thread, then returns
     * its list to the caller's coroutine.
     */
    suspend fun getConfigUri(): List<URI> {
        return withContext(Dispatchers.IO) {
            GetConfigUriCoroutine().sendRequest()
        }
    }

    /**
     * Sync backup GACS channel pref value
     **/
    private fun syncBackupGacsChannel() {
        // Keeps the gacsChannelKey widget and the backup key in step each time the screen is
        // created.
        val gacsPref =
            preferenceManager.findPreference("gacsChannelKey") as ListPreference?

        val backupGacsChannel =
            preferenceManager.sharedPreferences!!.getString(
                "backupGacsChannelKey", ""
            )

        // A blank or missing backup counts as absent. When a backup exists, the default URL passed
        // to the second read is never used, because the key is already set.
        if (!backupGacsChannel.isNullOrBlank()) {
            val value: String? =
                preferenceManager.sharedPreferences!!.getString(
                    "backupGacsChannelKey",
                    getString(R.string.storeConfiguration_URL_Default)
                )
            // A mismatch means the stored channel differs from the last good one, so the backup
            // wins. It is written back and the widget is re-attached so it re-reads the new stored
            // value.
            if (!value.equals(gacsPref?.value)) {
                AppLogger.info(logTag, "backupGacsChannel mismatch gacsPref")
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putString("gacsChannelKey", value).commit()
                preferenceScreen.removePreference(gacsPref!!)
                preferenceScreen.addPreference(gacsPref!!)
            }
            AppLogger.info(logTag, "backupGacsChannel exists: $value")
        } else {
            // With no backup yet, the backup is seeded from the widget's current value, or from
            // the default configuration URL if the widget or its value is missing.
            val editor = preferenceManager.sharedPreferences!!.edit()
            val value = gacsPref?.value ?: getString(R.string.storeConfiguration_URL_Default)
            editor.putString("backupGacsChannelKey", value).commit()
        }
    }

    /**
     * Hide the EDT, USB and pin to home screen options when launched from the add store
     * or store list screens. Otherwise hide the pin to home screen option if the store
     * doesn't support it
     */
    private fun configureOptionalPrefs() {
        // Reads all four optional checkboxes up front; each may be null if the XML does not define
        // it.
        val edtSettingPref = findPreference("edtSetting") as CheckBoxPreference?

        val edtStackParametersPref =
            findPreference("edtStackParameters") as CheckBoxPreference?

        val autoUsbPref = findPreference("autoUSB") as CheckBoxPreference?
        val pinShortcutPref = findPreference("pinToHomeScreen") as CheckBoxPreference?
        if (args.launchedFromAddStoreActivity || args.launchedFromStoreListActivity) {
            // The stack-parameters checkbox is removed only when the EDT checkbox exists, so the
            // two leave the screen together.
            if (edtSettingPref != null) {
                preferenceScreen.removePreference(edtSettingPref)
                preferenceScreen.removePreference(edtStackParametersPref!!)
            }

            autoUsbPref?.let {
                preferenceScreen.removePreference(it)
            }

            pinShortcutPref?.let {
                preferenceScreen.removePreference(it)
            }
        } else {
            //Hide pin to home screen option if not supported by store
            if (!ShortcutHelper.canPinShortcut(requireActivity(), args.storeId)) {
                preferenceScreen.removePreference(pinShortcutPref!!)
            }

            //The user's EDT setting always overrides the EDT setting
            val overrideEdtSetting =
                mPreferencePresenter.getIntSetting(SettingType.UserEDTSetting)
            mPreferencePresenter.setEnumSetting(
                SettingType.EDTSetting,
                DefaultBoolean.valueOf(if (overrideEdtSetting == 1) "True" else "False")
            )
            // When this flag is enabled for the store, the stack-parameters checkbox is hidden.
            val edtFeatureFlagEnabled = FeatureFlags.getInstance()
                .isFeatureEnabled(R.string.key_edt_set_stack_parameters, args.storeId)
            if(edtFeatureFlagEnabled) {
                edtStackParametersPref?.let {
                    preferenceScreen.removePreference(it)
                }
            }
        }
    }

    /**
     * Called from onCreatePreferences after the optional preferences are pruned; it either removes
     * the refreshPolicy entry or wires its click handler.
     */
    private fun configureRefreshPolicy() {
        // Refresh Policy is only offered in MDM mode 2
        if (AndroidUtil.getMdmMode() != 2) {
            AppLogger.info(logTag, "Refresh Policy pref removed")
            val refreshPolicyPref =
                findPreference<Preference>("refreshPolicy")
            preferenceScreen.removePreference(refreshPolicyPref!!)
        } else {
            AppLogger.info(logTag, "Refresh Policy not removed")
            val refreshPolicyPref =
                findPreference<Preference>("refreshPolicy")
            // The handler is attached only when the entry stays on screen.
            refreshPolicyPref?.setOnPreferenceClickListener(this::onRefreshPolicyClicked)

        }
    }

    /**
     * Reached when the change callback caused by restoreBackupGacsChannel arrives. Clearing the
     * flag first means the next user choice is validated again.
     */
    fun onGacsChannelRejected(p: ListPreference) {
        gacsChannelRestorePending = false

        // Re-attaching the widget makes it reload the restored value from storage before the error
        // is shown.
        preferenceScreen.removePreference(p)
        preferenceScreen.addPreference(p)

        // Show error dialog
        if (activity is PreferencesActivity) {
            (activity as PreferencesActivity).showDialogNotification(
                getString(R.string.invalid_configuration_uri),
                getString(R.string.invalid_configuration_uri_title)
            )
        }
    }

    /**
     * GACS channel user preference setting change listener
     * Validates the configuration URI for the new channel and keeps it as backup if valid
     * Restores the backup channel if no valid URI exists
     * Calls onGacsChannelRejected when a restore is pending
     **/
    fun onGacsPrefChange(
        p: ListPreference, context: Context
    ) {
        // A pending restore means this callback came from restoreBackupGacsChannel rewriting the
        // key, so it must not start another validation round.
        if (gacsChannelRestorePending) {
            onGacsChannelRejected(p)
        } else {
            // The coroutine is tied to the view's lifecycle, and the loading indicator is turned
            // on before the lookup and turned off after all branches below finish.
            viewLifecycleOwner.lifecycleScope.launch {
                setLoadingState(true)
                val list: List<URI> = this@AdvancedPreferenceFragment.getConfigUri()
                AppLogger.info(logTag, "GACS stores size:${list.size}")
                // Uses the first GACS URI if any were found. Otherwise it uses the first saved
                // store's user input, and otherwise "". For example, an empty list with one saved
                // store validates that store's input.
                val uriString: String =
                    if (list.size != 0) {
                        list[0].toString()
                    } else {
                        val stores = ServiceFactory2.createStoreRepository().getStores()
                        if (stores.size > 0) {
                            (ServiceFactory2.createStoreRepository().getStores()[0] as IStoreRepository.UserStoreInput).userInput
                        } else {
                            ""
                        }
                    }

                // An empty URI string skips validation and goes straight to restoring the backup,
                // just as a failed validation does.
                val result: Boolean
                if (uriString.isNotEmpty()) {
                    result = validateConfigUri(context, uriString)
                    AppLogger.info(logTag, "current Pref ${p.value}")

                    // On success the chosen channel becomes the new backup, so later screen
                    // creations in syncBackupGacsChannel accept it.
                    if (result) {
                        if (activity is PreferencesActivity) {
                            (activity as PreferencesActivity).observeDisabledPreferenceKeys()
                            (activity as PreferencesActivity).preferenceScreen =
                                preferenceScreen
                        }

                        // The backup is written only after validation succeeds; the key that
                        // triggered this call already holds p.value.
                        PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putString(
                                "backupGacsChannelKey",
                                p.value
                            )
                            .commit()

                        (preferenceScreen as PreferenceGroup).let {
                            // Each preference is removed and added back so that every one re-reads
                            // its stored value after the channel change.
                            for (i in 0 until it.preferenceCount) {
                                val preference: Preference = it.getPreference(i)
                                preferenceScreen.removePreference(preference)
                                preferenceScreen.addPreference(preference)
                            }
                        }
                    } else {
                        // Restoring rewrites gacsChannelKey. The resulting callback finds
                        // gacsChannelRestorePending set and ends in onGacsChannelRejected, which
                        // shows the error.
                        restoreBackupGacsChannel()
                    }
                } else {
                    restoreBackupGacsChannel()
                }
                setLoadingState(false)
            }
        }
    }

    /**
     * Suspends until ConfigUpdateConsumer resumes the continuation, and returns the boolean it
     * resumes with. The service is built fresh for each call from the application context.
     */
    suspend fun validateConfigUri(appCtx: Context, uriString: String): Boolean {
        return suspendCoroutine { cont ->
            val platformServicesProvider = PlatformServicesProviderImpl.newInstance(
                appCtx
            )
            val service = ServiceFactory.getService(
                platformServicesProvider,
                ServiceLocator.getUseCaseRunner()
            )
            service.updateConfiguration(appCtx, uriString, ConfigUpdateConsumer(cont), true)
        }
    }

    /**
     * Falls back to the default configuration URL when no backup has been stored.
     */
    fun restoreBackupGacsChannel() {
        val value =
            PreferenceManager.getDefaultSharedPreferences(requireContext()).getString(
                "backupGacsChannelKey",
                getString(R.string.storeConfiguration_URL_Default)
            )
        // The flag must be set before the commit, because the commit triggers the change callback
        // that checks it.
        gacsChannelRestorePending = true
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putString("gacsChannelKey", value).commit()
    }

    /**
     * Does nothing unless the host is PreferencesActivity, which owns the loading indicator.
     */
    fun setLoadingState(isLoading: Boolean) {
        if (activity is PreferencesActivity) {
            (activity as PreferencesActivity).setLoadingState(isLoading, true)
        }
    }
}
