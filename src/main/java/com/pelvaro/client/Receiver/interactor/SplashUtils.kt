/*
 * Picks a store from the user's saved store inputs and makes it current, gated by feature flags
 * and cloud-migration flags from Koin-injected dependencies. findStoreUrl walks the list in order,
 * and on the first match persistStore hands the StoreFront store to PayloadFormationHelper, then
 * openStore shows a message, adds a GDPR error in GDPR regions, and sets the current store to the
 * store's address. String lookups go through the CitrixApplication singleton.
 */
package com.pelvaro.client.Receiver.interactor

import app.payload.PayloadFormationHelper
import resources.ResourceIds
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository.UserStoreInput
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import com.pelvaro.client.Receiver.util.AndroidUtil
import app.gdpr.GdprSettingsManager
import flags.FeatureFlags
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class SplashUtils: KoinComponent {
    private val settings: FeatureFlags by inject()
    private val cloudMigrationHelper: CloudMigrationHelper by inject(qualifier = named("cloudMigrationHelper"))
    var loaded = false

    private fun persistStore(store: Store, storeFrontStore: StoreFrontStore?) {
        PayloadFormationHelper.getInstance().setStore(storeFrontStore)
        openStore(store.address)
    }

    fun getDefaultTitle(): String = getString(ResourceIds.defaultTitle)

    // Opens the first qualifying StoreFront store and returns its nickname.
    fun findStoreUrl(storeStructure: List<UserStoreInput>?): String? {
        val isStoreFeatureEnabled = settings.isFeatureEnabled(ResourceIds.storeFeatureId, getString(ResourceIds.defaultStoreLabel))
        // A null or empty list, or a disabled store feature, skips the search and returns null.
        if (!storeStructure.isNullOrEmpty() && isStoreFeatureEnabled) {
            var storeUrl: String? = null
            var storeFrontStore: StoreFrontStore? = null
            var found: UserStoreInput? = null
            for (userStoreInput in storeStructure) {
                val store = userStoreInput.preferredStore
                if (store is StoreFrontStore) {
                    // storeFrontStore is never reset, so a StoreFront store seen in an earlier
                    // entry stays in effect for later entries whose preferred store is not a
                    // StoreFront store.
                    storeFrontStore = store
                }

                // Matches a roaming store of the StoreFront type that is active, or inactive while
                // the migration flag is set; for example, a roaming inactive store with the
                // migration flag off goes to the else branch.
                if ((store.storeType == Store.StoreType.CITRIX_STOREFRONT) && store.isRoaming && (store.isActive || cloudMigrationHelper.getMigrationFlag())) {
                    if ((storeFrontStore == null) || storeFrontStore.isOverridden) {
                        continue
                    }
                    storeUrl = store.nickname
                    persistStore(store, storeFrontStore)
                    found = userStoreInput
                    break
                } else {
                    // Other stores need a StoreFront store seen so far, the CWC feature enabled
                    // for their nickname, the cloud flag on, the migration flag off, and no
                    // override.
                    if (storeFrontStore == null) {
                        continue
                    }
                    val isCWCFeatureEnabled =
                        settings.isFeatureEnabled(ResourceIds.cwcFeatureId, store.nickname)
                    if (!isCWCFeatureEnabled || !cloudMigrationHelper.getCloudFlag()
                        || cloudMigrationHelper.getMigrationFlag() || storeFrontStore.isOverridden
                    ) {
                        continue
                    }
                    storeUrl = store.nickname
                    persistStore(store, storeFrontStore)
                    found = userStoreInput
                    break
                }
            }

            // found is set only together with storeUrl at a break; with no match it stays null.
            if (found != null) {
                return storeUrl
            }
        }
        return null
    }

    fun getString(resID: Int): String {
        return CitrixApplication.getInstance().getString(resID)
    }

    fun showStatusMessage() {
        val context = CitrixApplication.getInstance().context
        // The default store label is shown only outside GDPR regions.
        if (!AndroidUtil.isGdprRegion()) {
            settings.showMessage(context, context.getString(
                ResourceIds.defaultStoreLabel))
        }
    }

    fun openStore(storeUrl: String) {
        val context = CitrixApplication.getInstance().context
        settings.showMessage(context, storeUrl)
        // The store message is shown in every region, and GDPR regions also get the error message
        // before the store is made current.
        if (AndroidUtil.isGdprRegion()) {
            GdprSettingsManager.showErrorMessage(context)
        }
        settings.setCurrentStore(storeUrl)
    }
}
