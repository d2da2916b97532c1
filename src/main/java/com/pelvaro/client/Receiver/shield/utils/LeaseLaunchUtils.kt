/*
 * Classifies a resource's lease launch preference and temporarily replaces it, using the
 * SfResource's originLaunchPreference as the single saved slot. The three classifiers require a
 * StoreFrontStore, an SfResource and leaseSupported true, then look for a substring match in the
 * preference. A missing clMetadata or preference is treated as an empty string, so the classifier
 * returns false. setLaunchPreference must come before resetLaunchPreference, which restores and
 * clears the saved value.
 */
package com.pelvaro.client.Receiver.shield.utils

import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLogger

/**
 * Helpers that classify lease launch preferences and swap them temporarily on an SfResource.
 */
class LeaseLaunchUtils {
    companion object {
        val logTag: String = "Shield:LeaseLaunchUtils"

        fun buildFallbackLaunchParams(store: StoreFrontStore, sfResource: SfResource): String {
            // Joins the store key, the resource id and a fixed marker with @@. For example, store
            // key s1 and id r9 give s1@@r9@@LeaseFallbackToIca, which hasLeaseFallbackToIcaParam
            // recognises.
            return store.storeKey + "@@" + sfResource.id + "@@LeaseFallbackToIca"
        }

        fun isIcaFallbackToLeaseResource(resource: Resource, store: Store): Boolean {
            val leaseLaunchPreferenceRegex = Regex("IcaFallbackToLease")
            return (store is StoreFrontStore) && (resource is SfResource)
                    && resource.clMetadata?.leaseSupported == true
                    && leaseLaunchPreferenceRegex.containsMatchIn(resource.clMetadata?.launchPreference ?: "")
        }

        fun hasLeaseFallbackToIcaParam(launchParams: String): Boolean {
            return launchParams.contains("@@LeaseFallbackToIca")
        }

        /**
         * A preference of LeaseFallbackToIca matches here and in isLeaseOrFallbackResource, but
         * not in isIcaFallbackToLeaseResource, because neither name contains the other.
         */
        fun isLeaseLaunchPreference(resource: Resource, store: Store): Boolean {
            val leaseLaunchPreferenceRegex = Regex("LeaseOnly|LeaseFallbackToIca")
            return (store is StoreFrontStore) && (resource is SfResource)
                    && resource.clMetadata?.leaseSupported == true
                    && leaseLaunchPreferenceRegex.containsMatchIn(resource.clMetadata?.launchPreference ?: "")
        }

        fun isLeaseOrFallbackResource(resource: Resource, store: Store): Boolean {
            // Matches any of LeaseOnly, LeaseFallbackToIca or IcaFallbackToLease
            val leaseOrFallbackResourceRegex = Regex("LeaseOnly|LeaseFallbackToIca|IcaFallbackToLease")
            return (store is StoreFrontStore) && (resource is SfResource)
                    && resource.clMetadata?.leaseSupported == true
                    && leaseOrFallbackResourceRegex.containsMatchIn(resource.clMetadata?.launchPreference ?: "")
        }

        /**
         * Does nothing when no origin is saved, so repeated calls are harmless. Clearing the
         * origin afterwards keeps a second reset from applying it again.
         */
        fun resetLaunchPreference(resource: SfResource) {
            if (resource.originLaunchPreference != null) {
                AppLogger.verbose(logTag, "Reset launch preference to ${resource.originLaunchPreference}")
                resource.clMetadata = resource.clMetadata!!.copy(launchPreference = resource.originLaunchPreference!!)
                resource.originLaunchPreference = null
            }
        }

        /**
         * Does nothing when clMetadata is null. A second call before a reset overwrites the saved
         * origin with the already swapped value, so a reset would then restore that value instead.
         */
        fun setLaunchPreference(resource: SfResource, launchPreference: String) {
            if (resource.clMetadata != null) {
                AppLogger.verbose(logTag, "Set launch preference to $launchPreference")
                resource.originLaunchPreference = resource.clMetadata!!.launchPreference
                resource.clMetadata = resource.clMetadata!!.copy(launchPreference = launchPreference)
            }
        }
    }
}
