package com.pelvaro.client.module.vd.MultiMedia

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager

import app.dialog.UpdateDBCallback
import app.dialog.UpdateVDCallback
import app.resources.ResourceIds

import com.pelvaro.Receiver.R
import com.pelvaro.client.module.vd.CSTHelper
import com.pelvaro.hdx.client.AndroidPermissionHelper
import com.pelvaro.hdx.client.PermissionDialog
import com.pelvaro.hdx.client.session.SessionSettings

/**
 * Camera variant of the CST access flow: it decides whether the multimedia channel may use the
 * webcam, stores the choice per store under the CameraAccess column, and falls back to the Android
 * camera permission.
 */
class CameraPermissionHelper(context: Context, sessionInfo: SessionSettings, updateVDCallback: UpdateVDCallback) :
    CSTHelper(context, sessionInfo, updateVDCallback) {

    override fun getCSTDefaultValue(): Int = CST_ACCESS_DENIED

    override fun getFeatureFlagValue(): Boolean = true

    override fun getCSTColumnName(): String = "CameraAccess"

    override fun checkAndUseConfigServiceSettings(): Boolean = false

    override fun handleIcaLaunchWithEmptyStoreId() {
        showCSTDialog(object : UpdateDBCallback {
            override fun updateDB(choiceId: Int) {
            }
        })
    }

    override fun shouldShowDialogBasedOnDBValue(dbFetchedValue: Int): Boolean = dbFetchedValue == CST_ACCESS_DENIED

    override fun showCSTDialog(updateDBCallback: UpdateDBCallback) {
        PermissionDialog.showDialog(
            mContext as Activity,
            mContext.getString(ResourceIds.cameraDialogTitle),
            mContext.getString(ResourceIds.cameraDialogMessage),
            mContext.getString(R.string.strAllow),
            mContext.getString(R.string.strDeny),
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
     * Without the Android camera permission the stored choice is not read: the permission is asked
     * for, or the user is sent to the app settings once "never ask again" was chosen.
     */
    override fun configureVDWithAccessValue() {
        val activity = mContext as Activity
        if (AndroidPermissionHelper.hasCameraPermission(activity)) {
            super.configureVDWithAccessValue()
        } else if (getNeverAskAgainValue(activity)) {
            Handler(Looper.getMainLooper()).post {
                AndroidPermissionHelper.showRedirectToPermissionSettingsDialog(activity, AndroidPermissionHelper.cameraLabel)
            }
        } else {
            AndroidPermissionHelper.requestPermission(activity, Manifest.permission.CAMERA)
        }
    }

    override fun switchToNonCSTFlow() {
        updateVDCallback.onChoiceSelected(
            if (AndroidPermissionHelper.hasCameraPermission(mContext as Activity)) CST_ACCESS_ALLOWED else CST_ACCESS_DENIED)
    }

    /**
     * An allow is stored for the current store only; a denial is written to every store.
     */
    fun updateCSTAccessBasedOnAndroidPermission(accessValue: Int) {
        if (accessValue == CST_ACCESS_ALLOWED) {
            updateCSTAccessForStore(accessValue)
        } else {
            updateAllStores("CameraAccess", CST_ACCESS_DENIED)
        }
    }

    companion object {
        const val CST_ACCESS_ALLOWED = 1
        const val CST_ACCESS_DENIED = 0
        private const val NEVER_ASK_AGAIN_PREFS_KEY = "neverAskAgainCamera"

        @JvmField
        var isReturnedFromSettingsScreen = false

        @JvmStatic
        fun saveNeverAskAgainValue(context: Context, value: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NEVER_ASK_AGAIN_PREFS_KEY, value).apply()
        }

        fun getNeverAskAgainValue(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NEVER_ASK_AGAIN_PREFS_KEY, false)
    }
}
