package com.pelvaro.client.module.vd

import app.dialog.UpdateDBCallback
import app.dialog.UpdateVDCallback

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.pelvaro.hdx.client.icaprofile.ProfileLoader
import com.pelvaro.hdx.client.session.SessionSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CSTHelper(
    val mContext: Context,
    val sessionInfo: SessionSettings,
    val updateVDCallback: UpdateVDCallback
) {
    /**
     * Runs during construction, before any subclass properties are initialised, so overrides must
     * not depend on subclass state.
     */
    protected var bIsCSTFeatureFlagEnabled = getFeatureFlagValue()
    private var CST_COLUMN: Int = 0
    private val TAG = CSTHelper::class.java.simpleName
    private var mDefaultCSTValue: Int = -1
    var mCSTColumn: String = getCSTColumnName()
    val mPath: String
    var mStoreId: String? = null
    var bIsDirectICA = false

    init {
        // Read in init instead of at declaration so the abstract getter is called once, after the
        // base properties above are set.
        mDefaultCSTValue = getCSTDefaultValue()
        mStoreId = sessionInfo.connection.intent.getStringExtra("ClientKey")
        val darkLaunchFromPNA = sessionInfo.connection.intent.getBooleanExtra("AutoICALaunch", false)
        // A missing or empty ClientKey means no added store; the SSL proxy host of the profile
        // then serves as the store id.
        bIsDirectICA = mStoreId.isNullOrEmpty();
        if(bIsDirectICA){
            mStoreId = ProfileLoader.getSslProxyHost(sessionInfo.getProfile())
        }
        // A dark launch also counts as direct ICA even when a ClientKey was passed, so the store
        // id stays the ClientKey but the DirectICAStore path is used.
        bIsDirectICA = bIsDirectICA || darkLaunchFromPNA
        if (bIsDirectICA) {
            mPath = "DirectICAStore"
        } else {
            mPath = "AddedStore"
        }
    }

    /**
     * Should return the default CST value
     */
    abstract fun getCSTDefaultValue(): Int

    /**
     * Returns whether the CST feature flag is enabled
     */
    abstract fun getFeatureFlagValue(): Boolean

    /**
     * Provides the CST column name needed to be fetched from store database
     */
    abstract fun getCSTColumnName(): String

    /**
     * Checks if ConfigService is enabled , if so uses the settings retrieved from ConfigService
     * and returns a boolean accordingly
     */
    abstract fun checkAndUseConfigServiceSettings(): Boolean

    /**
     * Function to be called when ICA is launched with an empty StoreID
     */
    abstract fun handleIcaLaunchWithEmptyStoreId()

    /**
     * Shows the CST dialog; the callback stores the chosen access value
     */
    abstract fun showCSTDialog(updateDBCallback: UpdateDBCallback)

    /**
     * Picks the config service, non-CST or CST flow to update the VD.
     */
    open fun configureVDWithAccessValue() {
        // Config service settings win; the CST flag and store id are consulted only when it
        // declines.
        if (!checkAndUseConfigServiceSettings()) {
            if (!bIsCSTFeatureFlagEnabled) {
                switchToNonCSTFlow()
            } else if (!mStoreId.isNullOrEmpty()) {
                handleCSTFlow()
            } else {
                handleIcaLaunchWithEmptyStoreId()
            }
        }
    }

    /**
     * Returns mDefaultCSTValue when the query fails, yields no row, or the column holds null; any
     * exception is swallowed.
     */
    fun fetchCSTAccess(): Int {
        var dbFetchedValue: Int = mDefaultCSTValue
        val selection = "StoreParameter=?"
        var cursor: Cursor? = null
        try {
            var uri: Uri =
                Uri.parse("content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider/" + mPath)

            cursor = mContext.contentResolver.query(
                uri, arrayOf(mCSTColumn), selection,
                arrayOf(mStoreId), null
            )

            // Only the first matching row is used if several stores share the same StoreParameter.
            if (null != cursor && cursor.count > 0) {
                cursor.moveToFirst()
                // A null string marks a null column, which getInt would otherwise read as 0 and
                // hide the default.
                if (null != cursor?.getString(CST_COLUMN)) {
                    dbFetchedValue =
                        cursor.getInt(CST_COLUMN)
                }
            }
        } catch (e : Exception){}
        finally { cursor?.close() }
        return  dbFetchedValue
    }

    abstract fun switchToNonCSTFlow()

    /**
     * Based on CST access value, either shows the CST dialog or updates the VD.
     */
    fun handleCSTFlow(): Job =
        CoroutineScope(Dispatchers.Default).launch() {
            val dbFetchedValue = fetchCSTAccess()
            if (shouldShowDialogBasedOnDBValue(dbFetchedValue)) {
                //Open a CST dialog
                showDialog()
            } else {
                updateVDCallback.onChoiceSelected(dbFetchedValue)
            }
        }

    abstract fun shouldShowDialogBasedOnDBValue(dbFetchedValue: Int): Boolean

    /**
     * Shows the CST dialog on the main thread; the access value chosen by the user
     * is saved for the current store.
     */
    suspend fun showDialog() {
        // The dialog must be created on the main thread; the chosen value is written back later on
        // a background coroutine.
        withContext(Dispatchers.Main) {
            showCSTDialog(object: UpdateDBCallback{
                override fun updateDB(accessValue: Int) {
                    updateCSTAccessForStore(accessValue)
                }
            })
        }
    }

    /**
     * Sets columnName to accessValue for every store, passed as query parameters rather than
     * ContentValues; failures are ignored.
     */
    fun updateAllStores(columnName: String, accessValue: Int): Job =
        CoroutineScope(Dispatchers.Default).launch {
            try {
                var all_store_uri_builder: Uri.Builder = Uri.parse(
                    "content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider/UpdateAllStores"
                ).buildUpon()

                all_store_uri_builder.appendQueryParameter("CSTColumnParameter", columnName)
                all_store_uri_builder.appendQueryParameter("CSTValueParameter", accessValue.toString())

                try {
                    mContext.contentResolver.update(all_store_uri_builder.build(), ContentValues(), null, null)
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
            }
        }
    /**
     * Writes only the current store, identified by mPath and mStoreId; the returned Job is not
     * awaited by showDialog.
     */
    fun updateCSTAccessForStore(accessValue: Int): Job = CoroutineScope(Dispatchers.Default).launch {
        try {
            var uri_builder: Uri.Builder = Uri.parse(
                "content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider/" + mPath
            ).buildUpon()

            uri_builder.appendQueryParameter("StoreParameter", mStoreId)
            uri_builder.appendQueryParameter("CSTColumnParameter", mCSTColumn)
            uri_builder.appendQueryParameter("CSTValueParameter", accessValue.toString())

            try {
                mContext.contentResolver.update(uri_builder.build(), ContentValues(), null, null)
            } catch (e: Exception) {
            }
        } catch (e: Exception) {}
    }

}
