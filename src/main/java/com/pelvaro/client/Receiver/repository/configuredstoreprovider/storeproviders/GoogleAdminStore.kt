/*
 * Supplies the store list set by device management policy, and rebuilds it from scratch on every
 * read of stores. On a Chromebook, buildPolicyStores reads the "stores" policy array from the
 * injected PolicyClient, and addStoresFromBundles turns each bundle that has a non-empty url into
 * a PolicyDummyStore keyed by that url. Besides returning the map, each rebuild writes a capped
 * store count as managePolicyType into the shared ManagePolicyStore, so reading stores also
 * changes that store.
 */
package com.pelvaro.client.Receiver.repository.configuredstoreprovider.storeproviders

import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import com.pelvaro.Receiver.managepolicy.PolicyClient
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.PolicyDummyStore
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.client.Receiver.util.ManagePolicyStore
import com.pelvaro.client.Receiver.util.AppLogger
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap
import java.util.Locale
import java.util.UUID

class GoogleAdminStore :
    StoreProvider<HashMap<String, IStoreRepository.UserStoreInput>>,
    KoinComponent {
    private val managePolicyStore by inject<ManagePolicyStore>()
    /**
     * Used only as the log tag in this class.
     */
    private val storeName = "GoogleAdminStores"
    private val policyClient by inject<PolicyClient>()

    /*
     Below method will create a hash table from policy and returns.
     Key would be the url and value would be storeentry object.
     The policy value is an array of bundles, each parsed into a storeentry.
     */

    private fun buildPolicyStores(): HashMap<String, IStoreRepository.UserStoreInput> {
        var pArray: Array<Parcelable?>?

        managePolicyStore.remove("managePolicyStore")
        val pHashTable = HashMap<String, IStoreRepository.UserStoreInput>()
        // Off a Chromebook the policy is never read, so the map stays empty and managePolicyType
        // becomes 0.
        if (PlatformUtils.isChromebook()) {
            pArray = policyClient.getArray("stores").value as Array<Parcelable?>?
            if (pArray != null && pArray.isNotEmpty()) {
                addStoresFromBundles(pArray, pHashTable)
                AppLogger.info(storeName, "policy store len:${pArray.size}")
            }
            AppLogger.info(storeName, "Detected as Chrome book. Len of pArray:")
        }
        // managePolicyType is capped at 2: no stores gives 0, one gives 1, and any larger count
        // gives 2, so five distinct policy urls store 2.
        if (pHashTable.size > 1) {
            managePolicyStore["managePolicyType"] = 2
        } else {
            // at most one store in policy
            managePolicyStore["managePolicyType"] = pHashTable.size
        }
        return pHashTable
    }

    private fun addStoresFromBundles(pArray: Array<Parcelable?>, pHashTable: HashMap<String, IStoreRepository.UserStoreInput>) {
        // An entry whose url fails to parse is logged and skipped, and the loop carries on with
        // the rest; bundles with no url key or an empty url are skipped without a log.
        for (aPArray in pArray) {
            try {
                val data = aPArray as Bundle
                if (data.containsKey("url")) {
                    val url = data.getString("url")
                    if (!TextUtils.isEmpty(url)) {
                        val pUrl = URL(url!!)
                        // Each store gets a fresh random uppercase UUID as its address, so
                        // addresses differ between reads even when the policy is unchanged.
                        val pAddress = UUID.randomUUID().toString().uppercase(Locale.ROOT)
                        val pStore = PolicyDummyStore.Builder(url, pUrl, pAddress)
                        if (data.containsKey("is_web_interface_enabled")) {
                            pStore.setRestricted(data.getBoolean("is_web_interface_enabled"))
                        }
                        pStore.setProvider(PolicyDummyStore.StoreProvider.GOOGLE_ADMIN_STORE)
                        // Keyed by url, so a repeated url replaces the earlier entry and two
                        // bundles with one url count as a single store.
                        pHashTable[url] =
                            IStoreRepository.UserStoreInput(url, pStore.build())
                    }
                }
            } catch (pE: MalformedURLException) {
                AppLogger.error(storeName, "exception", pE)
            }
        }
    }

    /**
     * There is no caching: every access re-reads policy and rewrites managePolicyType.
     */
    override val stores: HashMap<String, IStoreRepository.UserStoreInput>
        get() {
            return buildPolicyStores()
        }
}
