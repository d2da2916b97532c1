/*
 * Tracks an in-app update through the Play Core update client and tells observers when one is
 * available or downloaded. initialize() creates a BehaviorSubject and asks the client for update
 * info. The success callback then sets the state: it registers an install listener, finishes an
 * install, or checks availability against the last version the user answered. The activity-facing
 * methods start the update flow, record the user's accept or cancel, and show a downloaded dialog
 * limited by a stored timestamp. The shared state lives in updateState and the subject, which is
 * completed whenever the flow ends; reset() returns to NOT_INITIALIZED so initialize() can run
 * again.
 */
package com.pelvaro.client.Receiver.ui.updateManager

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.IntentSender
import android.widget.Toast
import app.analytics.AnalyticsTracker
import resources.ResourceIds
import com.google.android.play.core.appupdate.AppUpdateInfo as UpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager as UpdateClient
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.common.Logger2
import com.google.android.play.core.install.InstallState
import flags.FeatureFlags
import com.google.android.play.core.install.InstallStateUpdatedListener as InstallStateListener
import io.reactivex.observers.DisposableObserver
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named
import com.google.android.play.core.tasks.OnSuccessListener as SuccessListener

class InAppUpdateManager : KoinComponent {

    /**
     * Dependencies are resolved lazily through Koin on first use, and preferences come from the
     * "defaultSharedPreference" qualifier.
     */
    private val analytics : AnalyticsTracker by inject()
    private val appInfo : FeatureFlags by inject()
    private val appUpdateManager : UpdateClient by inject()
    private val preferences : AppPreferences by inject(named("defaultSharedPreference"))
    private val logger : Logger2 by inject()

    private val TAG = "InAppUpdateManager"

    companion object {}

    enum class AppUpdateState {
        NOT_INITIALIZED, INITIALIZED, AVAILABLE, NOT_AVAILABLE, DOWNLOADING, DOWNLOADED, FAILED, CANCELLED
    }

    /**
     * Leaves NOT_INITIALIZED only in the update-info callback, and reset() is the only place that
     * sets it back, which lets initialize() run again.
     */
    private var updateState : AppUpdateState = AppUpdateState.NOT_INITIALIZED
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between repeated downloaded dialogs.
     */
    private val promptIntervalMillis = 24 * 60 * 60 * 1000

    /**
     * A session-only flag, so the first downloaded dialog after reset() ignores the stored
     * cooldown.
     */
    private var updateDialogShown: Boolean = false

    /**
     * Null until initialize(); once stopSubscription() completes it, it stays completed, so
     * subscribe() returns null until initialize() creates a new one after reset().
     */
    private var stateSubject : BehaviorSubject<AppUpdateState>? = null

    private var appUpdateInfo : UpdateInfo? = null

    /**
     * Holds the result of startUpdateFlowForResult, so the update flow is started at most once per
     * session.
     */
    private var isUserNotifiedAboutUpdate = false

    /**
     * Kept as a field so the same instance reaches both registerListener and unregisterListener.
     */
    private val downloadStateListener = InstallStateListener { installState ->
        handleInstallState(installState)
    }

    private val updateInfoListener : SuccessListener<UpdateInfo> = SuccessListener  { appUpdateInfo ->
        onAppUpdateInfo(appUpdateInfo)
    }

    private fun stopSubscription() {

        logger.logVerbose(TAG, "Stopping the subscription")
        // Completing the subject tells observers that no further state will come.
        stateSubject?.onComplete()
    }

    private fun unregisterDownloadListener() {

        logger.logVerbose(TAG, "Unregistering the download state listener")
        appUpdateManager.unregisterListener(downloadStateListener)
    }

    private fun saveLastUpdateVersion(appUpdateInfo: UpdateInfo) {

        // Stores the offered version code whether the user accepts or cancels, so
        // isNewerVersionAvailable suppresses that same version later.
        preferences.putInt("PreferenceLastUpdateVersion", appUpdateInfo.availableVersionCode())
    }

    private fun isNewerVersionAvailable(appUpdateInfo : UpdateInfo): Boolean {

        val lastVersionUpdated = preferences.getInt("PreferenceLastUpdateVersion", -1)
        logger.logVerbose(TAG, "Last update version : $lastVersionUpdated, Available version : ${appUpdateInfo.availableVersionCode()}")
        // The default -1 makes any offered version count as newer when nothing is stored; for
        // example, stored 120 with 121 available gives true, and with 120 available gives false.
        return appUpdateInfo.availableVersionCode() > lastVersionUpdated
    }

    private fun checkUpdateAvailability() {

        // Only proceeds right after onAppUpdateInfo has put the state at INITIALIZED.
        if(updateState != AppUpdateState.INITIALIZED) return

        appUpdateInfo?.let {

            // 2: update available, 0: flexible update type
            if (it.updateAvailability() == 2
                    && it.isUpdateTypeAllowed(0)) {

                logger.logVerbose(TAG, "Update is available")
                // A version the user has already answered ends the flow as CANCELLED instead of
                // publishing AVAILABLE.
                if(isNewerVersionAvailable(appUpdateInfo!!)) {
                    updateState = AppUpdateState.AVAILABLE
                    stateSubject?.onNext(updateState)
                } else {
                    logger.logVerbose(TAG, "User has decided not to update to the current version. Setting state as CANCELLED")
                    updateState = AppUpdateState.CANCELLED
                    stopSubscription()
                }
            } else {
                logger.logVerbose(TAG, "No update available")
                updateState = AppUpdateState.NOT_AVAILABLE
                stopSubscription()
            }
        }
    }

    private fun handleInstallState(installState: InstallState) {

        // Install status codes: 11 downloaded, 2 downloading, 5 failed
        if (installState.installStatus() == 11) {
            logger.logVerbose(TAG, "The update has been downloaded")
            updateState = AppUpdateState.DOWNLOADED
            stateSubject?.onNext(updateState)
            // The listener is removed once DOWNLOADED has been published.
            unregisterDownloadListener()
        } else if (installState.installStatus() == 2) {
            updateState = AppUpdateState.DOWNLOADING
        } else if(installState.installStatus() == 5) {
            logger.logWarning(TAG, "Download update failed, reason : ${installState.installErrorCode()}")
            updateState = AppUpdateState.FAILED
            stopSubscription()
        }
    }

    private fun onAppUpdateInfo(appUpdateInfo : UpdateInfo) {
        // Cached for showUpdatePrompt, acceptUpdate and cancelUpdate.
        this.appUpdateInfo = appUpdateInfo
        logger.logVerbose(TAG, "Got success response in OnSuccessListener, " +
                "Install status : ${appUpdateInfo.installStatus()}" +
                ", Update availability status : ${appUpdateInfo.updateAvailability()}" +
                ", Current installed versionCode : 2951935")


        // Install status codes: 11 downloaded, 2 downloading
        if (appUpdateInfo.installStatus() == 11) {
            logger.logInfo(TAG, "Update is already downloaded while initialising. Notifying the user")
            updateState = AppUpdateState.DOWNLOADED
            // An update that is already downloaded is installed straight away without a dialog,
            // and DOWNLOADED is never emitted on this path.
            completeUpdate()
        } else if (appUpdateInfo.installStatus() == 2) {
            updateState = AppUpdateState.DOWNLOADING
            // A download already in progress keeps reporting through the listener, which
            // handleInstallState turns into DOWNLOADED or FAILED.
            registerDownloadListener()
        } else {
            updateState = AppUpdateState.INITIALIZED
            checkUpdateAvailability()
        }
    }

    private fun registerDownloadListener() {

        logger.logVerbose(TAG, "Registering the download state listener")
        appUpdateManager.registerListener(downloadStateListener)
    }

    private fun saveDialogShownTime() {
        preferences.putLong("lastDateUpdatedDialogShown", getCurrentTimeMillis())
    }

    private fun trackSuccessfulUpdate() {

        val analyticsMap: HashMap<String, String> = HashMap()
        analyticsMap["Action_App_Update"] = "Successful"
        analytics.trackEvent("App_Update", analyticsMap)
    }

    /**
     * Records the update in analytics, asks the client to install it, then completes the subject;
     * the dialog's positive button also leads here.
     */
    fun completeUpdate() {
        trackSuccessfulUpdate()
        appUpdateManager.completeUpdate()
        stopSubscription()
    }

    private fun onPositiveClick(positiveListener: DialogInterface, which : Int) {

        completeUpdate()
    }

    private fun onNegativeClick(negativeListener: DialogInterface, which : Int) {
        // Only closes the dialog; the state stays DOWNLOADED, so the dialog can appear again after
        // the cooldown.
        negativeListener.dismiss()
    }

    /**
     * Show the update prompt to the user
     */
    fun showUpdatePrompt(appCompatActivity: AppCompatActivity) {
        // Does nothing unless availability was published and no flow has started in this session.
        if(updateState == AppUpdateState.AVAILABLE
                && appUpdateInfo != null
                && !isUserNotifiedAboutUpdate) {
            try {
                // Update type 0 is the flexible type, as in checkUpdateAvailability; a false
                // result leaves the prompt eligible for a later call.
                isUserNotifiedAboutUpdate = appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo!!,
                        0,
                        appCompatActivity,
                        781)
                logger.logVerbose(TAG, "Showing update prompt to the user, isUserNotifiedAboutUpdate : $isUserNotifiedAboutUpdate" +
                        ", Activity name : ${appCompatActivity::class.simpleName}")
            } catch (e: IntentSender.SendIntentException) {
                logger.logWarning(TAG, "Got IntentSender.SendIntentException ${e.message}")
            }
        }
    }

    /**
     * Subscribe to the in-app update state changes
     *
     * @return Disposable
     */
    fun subscribe(observer: DisposableObserver<AppUpdateState>): DisposableObserver<AppUpdateState>? {
        // BehaviorSubject replays the latest state to the new observer, and a null or completed
        // subject yields null, so callers must handle getting no subscription.
        return stateSubject?.takeIf { !it.hasComplete() }?.subscribeWith(observer)
    }

    fun isProductionBuild() : Boolean {
        // Reads a Boolean that Koin registers under the "isProductionBuild" qualifier.
        return get(named("isProductionBuild"))
    }

    /**
     * Accept the app update
     */
    fun acceptUpdate(context: Context) {

        logger.logVerbose(TAG, "User accepted to update the app")
        // Registering here lets handleInstallState report DOWNLOADING, DOWNLOADED or FAILED for
        // the download that follows acceptance.
        registerDownloadListener()
        // Requires the update info to have arrived; otherwise the non-null assertion throws.
        saveLastUpdateVersion(appUpdateInfo!!)
        Toast.makeText(context, ResourceIds.updateAcceptedToast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Cancel the app update
     */
    fun cancelUpdate() {

        logger.logVerbose(TAG, "User cancelled to update the app")
        updateState = AppUpdateState.CANCELLED
        stopSubscription()
        // Has the same precondition as acceptUpdate, and saving the version keeps later sessions
        // from offering it again.
        saveLastUpdateVersion(appUpdateInfo!!)
    }

    fun getCurrentTimeMillis() : Long {
        return System.currentTimeMillis()
    }

    fun initialize() : Boolean {

        // Returns false outside production builds or when already initialized, so repeated calls
        // do not create a second subject.
        if(!isProductionBuild() || updateState != AppUpdateState.NOT_INITIALIZED) {
            return false
        }

        logger.logVerbose(TAG, "Initializing app update manager")

        stateSubject = BehaviorSubject.create()
        // The answer arrives asynchronously in onAppUpdateInfo, and true only means the request
        // was sent.
        appUpdateManager.appUpdateInfo.addOnSuccessListener(updateInfoListener)
        return true
    }

    fun reset() {

        logger.logVerbose(TAG, "Resetting states")
        // Completes the current subject first, so existing observers end before the state is
        // cleared.
        stopSubscription()
        isUserNotifiedAboutUpdate = false
        updateDialogShown = false
        updateState = AppUpdateState.NOT_INITIALIZED
        appUpdateInfo = null
    }

    fun showDownloadedDialog(activity : AppCompatActivity) {

        if(updateState != AppUpdateState.DOWNLOADED) return
        // Shows the dialog on the first call after reset(), and after that only when a day has
        // passed since the stored show time.
        if(!updateDialogShown || isDialogCooldownExpired()) {
            logger.logVerbose(TAG, "Showing update downloaded message to the user, Activity name : ${activity::class.simpleName}")
            // The time is saved before the dialog is built, so it counts even if the user ignores
            // the dialog.
            saveDialogShownTime()
            val alertDialog = AlertDialog.Builder(activity)
                .setTitle(activity.getString(ResourceIds.updateDialogTitle))
                .setMessage(activity.getString(ResourceIds.updateDialogMessage))
                .setPositiveButton(activity.getString(ResourceIds.updateDialogPositive)) { positiveListener: DialogInterface, which : Int ->
                    onPositiveClick(positiveListener, which) }
                .setNegativeButton(activity.getString(ResourceIds.updateDialogNegative)) { negativeListener: DialogInterface, which : Int ->
                    onNegativeClick(negativeListener, which) }
                .show()
            // getButton returns buttons only after show(), so the all-caps styling is turned off
            // here.
            alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isAllCaps = false
            alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.isAllCaps = false
            updateDialogShown = true
        }
    }

    fun isDialogCooldownExpired(): Boolean {
        val lastDateUpdatedDialogShown = preferences.getLong("lastDateUpdatedDialogShown", -1)
        // With no stored time, the default -1 gives a difference larger than the interval; for
        // example, shown at 1,000 ms and now 86,401,001 ms gives 86,400,001 > 86,400,000, so it
        // returns true.
        return (getCurrentTimeMillis() - lastDateUpdatedDialogShown) > promptIntervalMillis
    }
}
