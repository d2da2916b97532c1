/*
 * Adapts the shared CST helper flow to drive-mapping access. It supplies the column name, the
 * default value 3 and an always-on feature flag. When the user must choose, it queues a
 * CdmPreferenceDialog on the dialog manager. Both dialog paths report the choice through the same
 * update callback; only the CST path also passes a store id and a database callback.
 */
package com.pelvaro.client.module.vd.cdm

import android.content.Context
import app.dialog.CdmPreferenceDialog
import app.dialog.UpdateDBCallback
import app.dialog.UpdateVDCallback
import com.pelvaro.client.module.vd.CSTHelper
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogManager
import com.pelvaro.hdx.client.session.SessionSettings

class CDMPermissionHelper(mContext: Context, sessionInfo: SessionSettings,
                          private val dialogManager: DialogManager, updateVDCallback: UpdateVDCallback)
    : CSTHelper(mContext, sessionInfo, updateVDCallback) {

    override fun getCSTColumnName(): String = "CdmAccess"

    override fun getFeatureFlagValue(): Boolean = true

    override fun getCSTDefaultValue(): Int = CDM_DEFAULT_ACCESS_VALUE

    override fun shouldShowDialogBasedOnDBValue(dbFetchedValue: Int): Boolean {
        // A stored value equal to the default 3 counts as not yet chosen, so the dialog is shown;
        // any other value is kept as an earlier answer.
        return (dbFetchedValue == CDM_DEFAULT_ACCESS_VALUE)
    }

    override fun handleIcaLaunchWithEmptyStoreId() {
        switchToNonCSTFlow()
    }

    override fun checkAndUseConfigServiceSettings(): Boolean {
        // The flag comes from the private "HDX" preferences and reads false when the key is
        // missing; only when it is true is the driver's stored access level reported and true
        // returned.
        val bUseConfigSetting = mContext.getSharedPreferences("HDX", Context.MODE_PRIVATE)
                .getBoolean("useConfigServiceSdCardAccess", false)
        if (bUseConfigSetting) {
            updateVDCallback.onChoiceSelected(CDMVirtualDriver.getSdcardAccessLevel())
            return true
        }
        return false
    }

    override fun switchToNonCSTFlow() {
        val dlgItem = CdmPreferenceDialog(null, bIsCSTFeatureFlagEnabled, mContext, null, updateVDCallback)
        dialogManager.enqueueDialogItem(dlgItem)
    }

    override fun showCSTDialog(updateDBCallback: UpdateDBCallback) {
        val dlgItem = CdmPreferenceDialog(mStoreId, bIsCSTFeatureFlagEnabled, mContext, updateDBCallback, updateVDCallback)
        dialogManager.enqueueDialogItem(dlgItem)
    }

    companion object {
        const val CDM_DEFAULT_ACCESS_VALUE = 3
    }
}
