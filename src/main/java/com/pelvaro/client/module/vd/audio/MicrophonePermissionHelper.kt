/*
 * Decides whether the audio channel may record from the microphone. The decision rests on a choice
 * stored per store in the MicrophoneAccess column, and this helper always gives that column
 * priority over the Android RECORD_AUDIO permission. A stored 0 brings up the allow dialog, and
 * each button tells the virtual driver first and then stores the choice. When the app lacks the
 * Android permission, the permission is requested. If the user chose never to ask again, the app
 * settings are offered instead.
 */
package com.pelvaro.client.module.vd.audio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager

import app.dialog.UpdateDBCallback
import app.dialog.UpdateVDCallback
import app.resources.ResourceIds

import com.pelvaro.client.module.vd.CSTHelper
import com.pelvaro.hdx.client.AndroidPermissionHelper
import com.pelvaro.hdx.client.PermissionDialog
import com.pelvaro.hdx.client.session.SessionSettings

/**
 * Microphone variant of the CST access flow: it decides whether the audio channel may record,
 * stores the choice per store under the MicrophoneAccess column, and falls back to the Android
 * runtime permission.
 */
class MicrophonePermissionHelper(context: Context, sessionInfo: SessionSettings, updateVDCallback: UpdateVDCallback) : CSTHelper(context, sessionInfo, updateVDCallback) {
    /**
     * With nothing stored, access is denied, which also makes the dialog appear.
     */
    override fun getCSTDefaultValue(): Int = CST_ACCESS_DENIED
    override fun getCSTColumnName(): String = COLUMN_NAME

    override fun getFeatureFlagValue(): Boolean = true

    override fun checkAndUseConfigServiceSettings(): Boolean = false

    /**
     * With no store id there is no row to write, so the choice reaches only the virtual driver.
     */
    override fun handleIcaLaunchWithEmptyStoreId() {
        showCSTDialog(object : UpdateDBCallback {
            override fun updateDB(choiceId: Int) {
            }
        })
    }

    override fun showCSTDialog(updateDBCallback: UpdateDBCallback) {
        val activity = mContext as Activity
        PermissionDialog.showDialog(
            activity,
            mContext.getString(ResourceIds.microphoneDialogTitle),
            mContext.getString(ResourceIds.microphoneDialogMessage),
            mContext.getString(android.R.string.ok),
            mContext.getString(android.R.string.cancel),
            {
                updateVDCallback.onChoiceSelected(CST_ACCESS_ALLOWED)
                updateDBCallback.updateDB(CST_ACCESS_ALLOWED)
            },
            {
                updateVDCallback.onChoiceSelected(CST_ACCESS_DENIED)
                updateDBCallback.updateDB(CST_ACCESS_DENIED)
            })
    }

    /**
     * A stored 0 is both the denied value and the default, so the dialog appears until allow has
     * been stored.
     */
    override fun shouldShowDialogBasedOnDBValue(dbFetchedValue: Int): Boolean = dbFetchedValue == 0

    override fun configureVDWithAccessValue() {
        val activity = mContext as Activity
        // The stored choice is read only once Android has granted the permission.
        if (AndroidPermissionHelper.hasMicrophonePermission(activity)) {
            super.configureVDWithAccessValue()
        } else if (getNeverAskAgainValue(activity)) {
            // Posted to the main looper because Android dialogs must be shown on the UI thread.
            Handler(Looper.getMainLooper()).post {
                AndroidPermissionHelper.showRedirectToPermissionSettingsDialog(activity, AndroidPermissionHelper.microphoneLabel)
            }
        } else {
            // The user answers this request asynchronously, so the call returns before any choice
            // is made.
            AndroidPermissionHelper.requestPermission(activity, Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Outside the CST flow, the Android permission alone decides the access.
     */
    override fun switchToNonCSTFlow() {
        val granted = AndroidPermissionHelper.hasMicrophonePermission(mContext as Activity)
        updateVDCallback.onChoiceSelected(if (granted) CST_ACCESS_ALLOWED else CST_ACCESS_DENIED)
    }

    /**
     * An allow is stored for the current store only; a denial is written to every store.
     */
    fun updateCSTAccessBasedOnAndroidPermission(accessValue: Int) {
        if (accessValue == CST_ACCESS_ALLOWED) {
            updateCSTAccessForStore(accessValue)
        } else {
            updateAllStores(COLUMN_NAME, CST_ACCESS_DENIED)
        }
    }

    companion object {
        const val CST_ACCESS_ALLOWED = 1
        const val CST_ACCESS_DENIED = 0
        private const val COLUMN_NAME = "MicrophoneAccess"
        /**
         * This key is kept apart from the camera's, so the never-ask-again state is tracked
         * separately for each permission.
         */
        private const val NEVER_ASK_AGAIN_PREFS_KEY = "neverAskAgainMicrophone"

        /**
         * This is a static flag, so it is shared by every instance of the helper.
         */
        @JvmField
        var isReturnedFromSettingsScreen = false

        @JvmStatic
        fun saveNeverAskAgainValue(context: Context, value: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NEVER_ASK_AGAIN_PREFS_KEY, value).apply()
        }

        /**
         * Returns false until a value has been saved.
         */
        fun getNeverAskAgainValue(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NEVER_ASK_AGAIN_PREFS_KEY, false)
    }
}
