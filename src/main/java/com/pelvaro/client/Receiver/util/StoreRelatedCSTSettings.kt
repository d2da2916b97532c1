/*
 * Shows or hides the store-related settings category based on a store list read from a content
 * provider, and opens a CST settings view with a freshly read list when its entry is clicked.
 * showStoreRelatedSettings starts the flow on the IO dispatcher. handleCSTPreference then reads
 * the list through getStoreListFromDb and either binds the click listener or removes the category.
 * Every coroutine runs under the injected supervisorJob, and results reach showFragmentCallback on
 * the main thread.
 */
package com.pelvaro.client.Receiver.util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.pelvaro.client.Receiver.repository.cst.CSTProviderHelper
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import features.FeatureKeys
import flags.FeatureFlags
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoreRelatedCSTSettings(private val context: Context,
                              private val settingsScreen: PreferenceScreen,
                              private val storeId:String,
                              private val supervisorJob: Job,
                              private val ioDispatcher: CoroutineDispatcher,
                              val showFragmentCallback: (ArrayList<CSTStoreListData>) -> Unit) {

    private val logTag = "StoreRelatedSettings"
    /**
     * Null when the screen has no such key; every later use goes through a safe call and then does
     * nothing.
     */
    private val storeRelatedCategory = settingsScreen.findPreference("storeRelatedSettingsKey") as PreferenceCategory?

    private var cstEnabled: Boolean = FeatureFlags.getInstance().isFeatureEnabled(FeatureKeys.CST_SETTINGS,storeId)

    private suspend fun queryStoreList(storeList:ArrayList<CSTStoreListData>){
        val storeListQuery = context.contentResolver.query(
            Uri.parse("content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider/FetchCSTStoreList"),
            CSTProviderHelper.getAccessTypes(),
            null,
            null,
            null,
        )

        // use closes the cursor even when a row fails to parse partway through.
        storeListQuery?.use { storesCursor ->
            if(storesCursor.count > 0) {
                storesCursor.moveToFirst()
                do {
                    // Column 1 is compared with an enum ordinal, so reordering StoreType would
                    // change this result.
                    val isDirectIca = storesCursor.getInt(1) == CSTProviderHelper.StoreType.DIRECT_ICA_STORE.ordinal
                    // Columns 2 to 5 go through getIntColumn; column 2 falls back to 3 and the
                    // others to 0.
                    storeList.add(CSTStoreListData(storesCursor.getString(0),getIntColumn(storesCursor,2,3), getIntColumn(storesCursor, 3,0),getIntColumn(storesCursor, 4,0), getIntColumn(storesCursor,5,0), isDirectIca))
                } while (storesCursor.moveToNext())
            }
        }
    }

    private fun getIntColumn(cursor: Cursor, columnIndex: Int, defaultVal : Int) : Int{
        // An empty string gives defaultVal and "7" gives 7. A null value throws here and a
        // non-numeric one throws in toInt; both exceptions reach the catch in getStoreListFromDb.
        return cursor.getString(columnIndex)!!.let {
            if (it.isNotEmpty()) {
                it.toInt()
            } else {
                defaultVal
            }
        }
    }


    private suspend fun handleCSTPreference(){
        val storeList = getStoreListFromDb()
        // The preference is shown only when at least one store is present.
        if (storeList.isNotEmpty()) {
            bindStoreSettingsClick();
        }
        else {
            AppLogger.info(logTag, "No stores added, removing CST CDM preference ")
            storeRelatedCategory?.let { settingsScreen.removePreference(it) }
        }
    }

    private fun onStoreSettingsClicked(preference: Preference): Boolean {
        showCSTSettingsFragment()
        // Returning true tells the preference framework the click was handled.
        return true
    }


    suspend fun getStoreListFromDb() : ArrayList<CSTStoreListData> {
        val storeList = ArrayList<CSTStoreListData>()
       // Rows added before a failure stay in the list, so callers may get a partial list rather
       // than an empty one.
       try {
            queryStoreList(storeList)
        }
        catch (ex: Exception){
            AppLogger.error(logTag,"Exception while fetching from DB")
        }
        return storeList
    }


    fun bindStoreSettingsClick() {
        val storeSettings: Preference? = storeRelatedCategory?.findPreference("storeSettings")
        storeSettings?.setOnPreferenceClickListener {
            onStoreSettingsClicked(it)
        }
    }

    fun showCSTSettingsFragment(): Job {
        // A new scope is built for each call, but cancelling supervisorJob also cancels this work.
        val scope = CoroutineScope(ioDispatcher + supervisorJob)
        return scope.launch {
            // The list is read again on every click, so it reflects stores added after the screen
            // was set up.
            val storeList = getStoreListFromDb()
            withContext(Dispatchers.Main) {
                showFragmentCallback(storeList)
            }
        }
    }

    fun showStoreRelatedSettings() {
        val scope = CoroutineScope(ioDispatcher + supervisorJob)
        scope.launch {
            handleCSTPreference()
        }
    }
}
