package com.pelvaro.client.Receiver.util

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.storage.StorageProvider
import com.pelvaro.client.Receiver.ui.activities.ShortcutHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Utility class for updating app shortcuts.
 */
class ShortcutUpdateHelper {
    private val tag = "ShortcutUpdateHelper"

    /**
     * Updates shortcuts for those of the given resources that are in the store's app list.
     * 
     * @param context The application context
     * @param storeId The ID of the store
     * @param resourcesList The list of resources to create shortcuts for
     * @param store The store information
     */
    fun updateShortcuts(
        context: Context,
        storeId: String,
        resourcesList: List<Resource>,
        store: Store
    ) {
        // No store key means no favorites, so no shortcuts are refreshed.
        val appFavorites = store.storeKey?.let { key -> StorageProvider.getInstance().listApps(key) }
        val updatedList = mutableListOf<Resource>()
        // Keeps resources in resourcesList order, filtered to ids found in the store's app list;
        // with no matches, ShortcutHelper is never created.
        if (!appFavorites.isNullOrEmpty() && resourcesList.isNotEmpty()) {
            resourcesList.forEach { resource ->
                if (appFavorites.contains(resource.id)) {
                    updatedList.add(resource)
                }
            }
        }
        if (updatedList.isNotEmpty()) {
            val shortcutHelper = ShortcutHelper(context, storeId)
            shortcutHelper.refreshShortcuts(updatedList)
        }
    }

    /**
     * Updates shortcuts in a coroutine tied to the activity's lifecycle.
     * 
     * @param activity The activity context
     * @param storeId The ID of the store
     * @param resourcesList The list of resources to create shortcuts for
     * @param store The store information
     */
    fun updateShortcutsInBackground(
        activity: Activity,
        storeId: String,
        resourcesList: List<Resource>,
        store: Store
    ) {
        val lifecycleOwner = activity as? LifecycleOwner
        // The application context is captured so the launched work does not hold the activity as
        // its context.
        val context = activity.applicationContext

        // Skipped for an activity that is finishing or destroyed as well as one that is not a
        // LifecycleOwner, although the log only mentions the latter.
        if (lifecycleOwner != null && !activity.isFinishing && !activity.isDestroyed) {
            // Runs on the main thread, not a background one; the job is cancelled if the
            // activity's lifecycle is destroyed before it starts.
            lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                updateShortcuts(context, storeId, resourcesList, store)
            }
        } else {
            AppLogger.info(tag, "Context is not a LifecycleOwner, cannot update shortcuts")
        }
    }
}
