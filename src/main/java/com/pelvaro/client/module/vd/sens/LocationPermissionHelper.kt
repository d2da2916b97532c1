/*
 * Specialises CSTHelper for location: it stores choices in the "LocationAccess" column, with
 * denied (0) as the default. showCSTDialog offers allow/deny. Deny records 0 through both
 * callbacks. Allow records 1, unless every device location provider is off, in which case it
 * offers the system location settings screen and records nothing. configureVDWithAccessValue
 * checks the Android runtime permission before handing off to the base class. Without that
 * permission, it either points the user to the app settings, when a stored never-ask-again
 * preference is set, or requests the permission. Companion helpers keep that preference and read
 * the feature flag.
 */
package com.pelvaro.client.module.vd.sens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings

import app.analytics.AnalyticsTracker
import app.resources.ResourceIds

import com.pelvaro.client.module.vd.CSTHelper
import com.pelvaro.hdx.client.AndroidPermissionHelper
import com.pelvaro.hdx.client.PermissionDialog
import com.pelvaro.hdx.client.session.SessionSettings
import com.pelvaro.hdx.client.util.ActivityForResultInterface
import com.pelvaro.util.LogFacade

import audio.FeatureFlags

import settings.Defaults

import app.dialog.UpdateDBCallback
import app.dialog.UpdateVDCallback

class LocationPermissionHelper(context: Context, sessionInfo: SessionSettings, updateVDCallback: UpdateVDCallback) : CSTHelper(context, sessionInfo, updateVDCallback) {
    override fun getCSTDefaultValue(): Int = LOCATION_DEFAULT_ACCESS_VALUE
    override fun getCSTColumnName(): String = "LocationAccess"

    override fun getFeatureFlagValue(): Boolean {
        // An unknown location flag counts as enabled, because the default passed is true.
        return isFeatureFlagEnabled(mContext);
    }

    override fun checkAndUseConfigServiceSettings(): Boolean {
        // Returns false unconditionally, so the config-service settings path is never taken for
        // location.
        return false
    }

    override fun handleIcaLaunchWithEmptyStoreId() {
        // With an empty store id there is no row to write, so the choice still reaches
        // updateVDCallback but the DB callback is a no-op.
        showCSTDialog(object : UpdateDBCallback {
            override fun updateDB(accessValue: Int) {
                //don't store this option into database
            }
        })
    }

    override fun showCSTDialog(updateDBCallback: UpdateDBCallback) {
        // The deny path informs the VD, persists 0 and sends an analytics event, in that order.
        val negativeCallback = {
            updateVDCallback.onChoiceSelected(CST_ACCESS_DENIED)
            updateDBCallback.updateDB(CST_ACCESS_DENIED)
            AnalyticsTracker.getInstance().trackEvent("CST_Location", "CST_Location_Access","CST Location Denied")
        }
        val positiveCallback = {
            if (askDeviceLevelLocationAccess()) {
                showDevicePermissionDialog(onAllowClick = {
                    try {
                        // 2000 is the request code for the location settings screen
                        ActivityForResultInterface.launchForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2000, sessionInfo)
                    } catch (se: Exception) {
                        // Launch failures are logged and swallowed, leaving the choice unrecorded.
                        LogFacade.e(TAG, "Exception while opening Location device setting ${se.message}");
                    }
                }, onDenyClick = {})
            } else {
                updateVDCallback.onChoiceSelected(CST_ACCESS_ALLOWED)
                updateDBCallback.updateDB(CST_ACCESS_ALLOWED)
                AnalyticsTracker.getInstance().trackEvent("CST_Location", "CST_Location_Access","CST Location Allowed")
            }
        }
        showLocationCSTDialog(positiveCallback, negativeCallback)
    }

    override fun shouldShowDialogBasedOnDBValue(dbFetchedValue: Int): Boolean {
        // Only a stored 0 shows the dialog. Because 0 is also CST_ACCESS_DENIED, a stored denial
        // brings the dialog back, while a stored 1 suppresses it.
        return dbFetchedValue == 0
    }

    override fun configureVDWithAccessValue() {
        // mContext must be an Activity. Any other context fails this cast with ClassCastException.
        val activity = (mContext as Activity)
        val uiThreadHandler = Handler(Looper.getMainLooper())
        // Either background or foreground location permission is enough to let the base class
        // configure the VD.
        if (AndroidPermissionHelper.hasBackgroundLocationPermission(activity) || AndroidPermissionHelper.hasLocationPermission(activity)) {
            super.configureVDWithAccessValue()
        } else {
            // The redirect dialog is posted to the main looper, so it runs on the UI thread even
            // when this method is called elsewhere.
            if (getNeverAskAgainValue(activity)) {
                uiThreadHandler.post {
                    AndroidPermissionHelper.showRedirectToPermissionSettingsDialog(activity, AndroidPermissionHelper.locationLabel)
                }
            } else {
                AndroidPermissionHelper.requestPermission(activity, null);
            }
        }
    }

    fun configureVDWithBgAccessValue() {
        // Goes straight to the base configuration, skipping the runtime-permission checks in the
        // override above.
        super.configureVDWithAccessValue()
    }

    override fun switchToNonCSTFlow() {
        // Only the foreground location permission is checked here. A background-only grant maps to
        // CST_ACCESS_DENIED.
        var locationPermission: Int =
            if (AndroidPermissionHelper.hasLocationPermission(mContext as Activity)) CST_ACCESS_ALLOWED else CST_ACCESS_DENIED

        updateVDCallback.onChoiceSelected(locationPermission)
    }

    private fun showLocationCSTDialog(onAllowClick: () -> Unit, onDenyClick: () -> Unit) {
        val activity = mContext as Activity

        val dialogTitle = mContext.getString(ResourceIds.locationDialogTitle)
        val subtitle = mContext.getString(ResourceIds.locationCstDialogMessage)
        val allowButton = mContext.getString(ResourceIds.locationAllowButton)
        val denyButton = mContext.getString(ResourceIds.locationDenyButton)

        PermissionDialog.showDialog(
           activity,
            dialogTitle,
            subtitle,
            allowButton,
            denyButton,
            onAllowClick,
            onDenyClick)
    }

    fun showDevicePermissionDialog(onAllowClick: () -> Unit, onDenyClick: () -> Unit) {
        val activity = mContext as Activity

        val dialogTitle = mContext.getString(ResourceIds.locationDialogTitle)
        val subtitle = mContext.getString(ResourceIds.deviceLocationDialogMessage)
        val allowButton = mContext.getString(Defaults.settingsButton)
        val denyButton = mContext.getString(ResourceIds.deviceLocationDenyButton)

        PermissionDialog.showDialog(
            activity,
            dialogTitle,
            subtitle,
            allowButton,
            denyButton,
            onAllowClick,
            onDenyClick)
    }

    fun askDeviceLevelLocationAccess(): Boolean {
        val locationManager = getLocationManager(mContext);

        // True only when neither the network nor the GPS provider is enabled.
        return !(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    }

    fun updateCSTAccessBasedOnAndroidPermission(accessValue: Int) {
        // An allowed value updates only the current store, while a denial is written to the
        // LocationAccess column of every store.
        if (accessValue == CST_ACCESS_ALLOWED) {
            updateCSTAccessForStore(accessValue)
        }
        else {
            updateAllStores("LocationAccess", CST_ACCESS_DENIED)
        }
    }

    fun getLocationManager(context: Context): LocationManager {
        return context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    companion object {
        const val CST_ACCESS_ALLOWED = 1
        const val CST_ACCESS_DENIED = 0
        const val LOCATION_DEFAULT_ACCESS_VALUE = CST_ACCESS_DENIED
        private const val NEVER_ASK_AGAIN_PREFS_KEY = "neverAskAgainLocation"
        const val TAG = "LocationPermissionHelper"
        @JvmField
        var isReturnedFromSettingsScreen = false

        @JvmStatic
        fun getDefaultSharedPreference(context: Context): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(context)
        }

        @JvmStatic
        fun isFeatureFlagEnabled(context: Context): Boolean {
            return FeatureFlags.getInstance().IsFeatureEnabled(context.getString(ResourceIds.locationFeatureFlag), true)
        }

        @JvmStatic
        fun saveNeverAskAgainValue(context: Context, value: Boolean) {
            val defaultPreferences = getDefaultSharedPreference(context)
            val editor = defaultPreferences.edit()
            editor.putBoolean(NEVER_ASK_AGAIN_PREFS_KEY, value)
            // apply() updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            editor.apply()
        }

        fun getNeverAskAgainValue(context: Context): Boolean {
            val defaultPreferences = getDefaultSharedPreference(context)
            // Returns false when the preference has never been saved.
            return defaultPreferences.getBoolean(NEVER_ASK_AGAIN_PREFS_KEY, false)
        }
    }
}
