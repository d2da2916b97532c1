/*
 * Decides a per-store CDM access level and either applies it to CDMVirtualDriver or shows a
 * CdmPermissionDialog. showCDMDialog is the entry point: with CST enabled it reads the level on an
 * IO coroutine, from the SD-card access level when the "useConfigServiceSdCardAccess" preference
 * is set, or else from the StoreDataProvider content provider. showDialog then switches to Main
 * and either applies that level or falls back to the dialog. The add and update methods write
 * levels back through the same provider, keyed by mStoreId.
 */
package com.pelvaro.client.module.vd.cdm

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.pelvaro.client.gui.windowmanager.clientdialog.CdmPermissionDialog
import com.pelvaro.client.gui.windowmanager.clientdialog.ClientDialogManager
import com.pelvaro.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CdmDBHelper(
        val mContext: Context,
        private var mStoreId: String?,
        private val bIsDirectICA: Boolean,
        private val isCSTEnabled: Boolean,
        private val callback: PromptPermissionCallback?
) {
    private val TAG = "CdmDBHelper"
    /**
     * Index of the column read from the first row of the provider's cursor.
     */
    private var CDM_ACCESS_COLUMN = 0

    /**
     * Builds a helper without a callback, so updateCdmVd(1) prompts nobody.
     */
    constructor(mContext: Context, mStoreId: String?, bIsDirectICA: Boolean, isCSTEnabled: Boolean) :
            this(mContext, mStoreId, bIsDirectICA, isCSTEnabled, null)

    /**
     * Store cdm access to DB for direct ICA
     */
    fun addDirectICAStore(cdmAccess: Int) = CoroutineScope(Dispatchers.IO).launch {
        try {
            // The store id and access level travel as URI query parameters, and the ContentValues
            // stay empty. The returned Job runs on IO, and any failure is only logged.
            val uriBuilder = Uri.parse("content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider/AddDirectICAStore")
                    .buildUpon()
                    .appendQueryParameter("StoreParameter", mStoreId)
                    .appendQueryParameter("CDMAccess", cdmAccess.toString())
            val cVs = ContentValues()
            mContext.contentResolver.insert(uriBuilder.build(), cVs)
        } catch (e: Exception) {
            Log.e(TAG, "Exception while adding direct ICA store  $e")
        }
    }

    /**
     * Configuring cdm access based on Cst of store for Receiver For Web and direct ICA
     */
    suspend fun configureCdmAccess(dialogManager: ClientDialogManager) {
        var cdmAccess: Int
        val prefManager = mContext.getSharedPreferences("HDX", Context.MODE_PRIVATE)
        // When this preference is set, the SD-card level replaces the per-store lookup entirely.
        cdmAccess = if (prefManager.getBoolean("useConfigServiceSdCardAccess", false)) {
            CDMVirtualDriver.getSdcardAccessLevel()
        } else {
            // Direct ICA stores and other stores are looked up under different provider paths.
            getCdmAccessForStore(if (bIsDirectICA) "GetCstForDirectICAStore" else "GetCstForStore")
        }
        showDialog(dialogManager, cdmAccess)
    }

    fun getCdmAccessForStore(path: String): Int {
        var cursor: Cursor? = null
        // 3 is returned when the cursor is null or empty or the query throws, and showDialog reads
        // 3 as no stored level.
        var cdmAccess = 3
        try {
            val uriBuilder = Uri.parse("content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider/" + path)
                    .buildUpon()
                    .appendQueryParameter("StoreParameter", mStoreId)
            cursor = mContext.contentResolver.query(uriBuilder.build(), null, null, null, null)
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                cdmAccess = cursor.getInt(CDM_ACCESS_COLUMN)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception while querying for store data. $e")
        } finally {
            // Closed in finally so the cursor is released on the error path too.
            cursor?.close()
        }
        return cdmAccess
    }

    fun showCDMDialog(dialogManager: ClientDialogManager) {
        if (isCSTEnabled) {
            // Runs the blocking provider query off the main thread, and showDialog returns to Main
            // before touching UI.
            CoroutineScope(Dispatchers.IO).launch {
                configureCdmAccess(dialogManager)
            }
        } else {
            // With CST disabled the dialog gets a null store id, and any later provider call from
            // this helper also builds its URI with a null store id.
            mStoreId = null
            showDialog(dialogManager)
        }
    }
    suspend fun showDialog(dialogManager: ClientDialogManager, storeCdmAccess: Int) = withContext(Dispatchers.Main) {
        // For example, with CST enabled and a level of 2, updateCdmVd(2) runs and no dialog
        // appears, while a level of 3 shows the dialog. With CST disabled, the dialog is always
        // shown.
        var showDialog = true;
        if (isCSTEnabled) {
            // 3 means no access level is stored yet, so the user is asked
            if (storeCdmAccess != 3) {
                //Update the CDM VC with our DB preference
                updateCdmVd(storeCdmAccess)
                showDialog = false
            }
        }
        if (showDialog) {
            showDialog(dialogManager)
        }
    }
    /**
     * Update cdm access to DB for direct ICA
     */
    fun updateCDMAccessForStore(cdmAccess: Int, path: String) = CoroutineScope(Dispatchers.IO).launch {
        try {
            // The caller picks the provider path, and the row is updated with empty ContentValues
            // because the values travel in the URI.
            val uriBuilder = Uri.parse("content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider/" + path)
                    .buildUpon()
                    .appendQueryParameter("StoreParameter", mStoreId)
                    .appendQueryParameter("CDMAccess", cdmAccess.toString())
            mContext.contentResolver.update(uriBuilder.build(), ContentValues(), null, null)
        } catch (e: Exception) {
            Log.e(TAG, "Exception while updating direct ICA store  $e")
        }
    }

    /**
     * To updating CDM access to CDMVD
     */
    fun updateCdmVd(cdmAccess: Int) {
        //call to update the DB preferences in cdm vc
        CDMVirtualDriver.updateAccessAndSendEvent(cdmAccess)
        // Only level 1 triggers the extra user-permission prompt.
        if (cdmAccess == 1) {
            callback?.promptForUserPermission()
        }
    }

    /**
     * To show CDM permission dialog
     */
    fun showDialog(dialogManager: ClientDialogManager) {
        // Passes this helper so the dialog can call back into it.
        val dialog = CdmPermissionDialog(mStoreId, isCSTEnabled, bIsDirectICA, mContext, this)
        dialogManager.showDialog(dialog) //show cdm permission dialog
    }

    interface PromptPermissionCallback {
        fun promptForUserPermission()
    }

}
