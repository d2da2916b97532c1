/*
 * Helpers for lease sync: building a store's lease path, walking the local lease node tree, and
 * per-store boolean flags in AppPreferences2. Each flag is stored under the store id followed by a
 * fixed suffix, so store "s1" keeps its domain flag under "s1domain". buildLeaseId reads the
 * domain flag and may update it, the store front and the node store when the domain is unknown.
 */
package app.zalbelia.util

import app.zalbelia.LeaseNodeServer as MetaDataNode
import app.factory.ServiceFactory2
import app.lease.storage.LeaseNodeClient
import app.lease.storage.LeaseNodeStore
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.AppPreferences2

class ZalbeLiaUtil {
    companion object ZalbeLiaUtilHelper {
        val logTag: String = "Shield:ZalbeLiaUtil"
        val domainKey: String = "domain"
        val lastJobStatusKey: String = "last_zalbelia_job_status"
        val zalbeliaSuccessKey: String = "zalbelia_success"

        /**
         * Nodes match on name alone; a null local node never matches, and a match is logged at
         * error level.
         */
        fun isSameNode(leaseNodeClient: LeaseNodeClient?, remoteNode: MetaDataNode): Boolean {
            if (leaseNodeClient != null) {
                if (leaseNodeClient.leaseNode.name.equals(remoteNode.name)) {
                    AppLogger.error(this.logTag, "ZalbeLia: localNode: " + leaseNodeClient.leaseNode.name + " remoteNode: " + remoteNode.name)
                    return true
                }
            }
            return false
        }

        /**
         * Result is "ConnectionLeases/store-<storeId hash>/<domain>/<sessionId>"; with hash 123,
         * domain CORP and session abc it is "ConnectionLeases/store-123/CORP/abc", and a negative
         * hash gives "store--123". The domain segment is skipped when the domain flag is false.
         */
        fun buildLeaseId(storeFront: CitrixStoreFront) : String {
            var stringBuffer = StringBuffer("ConnectionLeases/")
            stringBuffer.append("store-")
            stringBuffer.append(storeFront.storeId.hashCode())
            if (isDomainSet(storeFront.storeId)) {
                if (storeFront.domainName != null) {
                    stringBuffer.append("/")
                    stringBuffer.append(storeFront.domainName)
                } else {
                    AppLogger.error(ZalbeLiaUtil.logTag, "ZalbeLia: - folder structure is not available - fetching")
                    val userDetails = UserDetailsService().fetchUserDetails(storeFront)
                    // Missing domain or user id turns the flag off, so later calls skip the fetch
                    // and build the path without a domain segment.
                    if (userDetails.domain == null || userDetails.userId == null) {
                        setDomain(storeFront.storeId, false)
                    } else {
                        // The fetched domain is stored on the store front, so the next call takes
                        // the branch above without fetching again.
                        storeFront.setDomainName(userDetails.domain)
                        setDomain(storeFront.storeId, true)
                        stringBuffer.append("/")
                        stringBuffer.append(userDetails.domain)
                        LeaseNodeStore.deleteDomain(storeFront.storeId, userDetails.domain)
                    }
                }
            }

            stringBuffer.append("/")
            stringBuffer.append(storeFront.sessionId)

            return stringBuffer.toString()
        }

        fun getStoreFront(storeId: String): CitrixStoreFront {
            val storeInput  = ServiceFactory2.createStoreRepository().getStoreWrapper(storeId)
            // The cast throws when the id resolves to no store or to a store that is not a
            // CitrixStoreFront, so callers need an id of an existing StoreFront store.
            return storeInput?.store as CitrixStoreFront;
        }

        // Breadth-first walk: collects the ids of the node and all its descendants, expanding folders
        fun collectLeaseNodeIds(storeId: String, localNode: LeaseNodeClient): List<Long?> {
            // The start node comes first, then nodes in visit order; with folder 1 holding folder
            // 2 and file 3, and 2 holding 4, the result is [1, 2, 3, 4].
            val nodeIds: MutableList<Long?> = ArrayList<Long?>()
            val que: MutableList<LeaseNodeClient> = ArrayList<LeaseNodeClient>()
            que.add(localNode)
            nodeIds.add(localNode.nodeId.toLong())

            while (!que.isEmpty()) {
                val leaseNodeClients = LeaseNodeStore.getNodes(storeId, que[0].nodeId)
                if (leaseNodeClients != null) {
                    for (child in leaseNodeClients) {
                        nodeIds.add(child.nodeId.toLong())
                        // Files are recorded but never queued, as only folders can have children
                        // to expand.
                        if (child.leaseNode.type == FileMetadataKeys.folderType) {
                            que.add(child)
                        }
                    }
                }
                // The head is removed only after its children are appended, keeping first-in
                // first-out order.
                que.removeAt(0)
            }
            return nodeIds
        }

        fun isZalbeliaSuccess(storeId: String): Boolean {
            return AppPreferences2.getInstance()
                .getBoolean(storeId + zalbeliaSuccessKey, false)
        }

        /**
         * Unlike the other flags this defaults to true, so a store with no stored value includes a
         * domain segment in buildLeaseId.
         */
        fun isDomainSet(storeId: String): Boolean {
            return AppPreferences2.getInstance().getBoolean(storeId+domainKey, true)
        }

        fun isLastJobStatusSet(storeId: String): Boolean {
            return AppPreferences2.getInstance().getBoolean(storeId+ lastJobStatusKey, false)
        }

        /**
         * Removing the key restores that true default, which differs from setDomain(false).
         */
        fun clearDomain(storeId: String) {
            AppPreferences2.getInstance().remove(storeId+ domainKey)
        }

        fun clearZalbeliaSuccess(storeId: String) {
            AppPreferences2.getInstance().remove(storeId + zalbeliaSuccessKey)
        }

        fun clearLastJobStatus(storeId: String) {
            AppPreferences2.getInstance().remove(storeId + lastJobStatusKey)
        }

        fun setDomain(storeId: String, value: Boolean) {
            AppPreferences2.getInstance().putBoolean(storeId + domainKey, value)
        }

        fun setZalbeliaSuccess(storeId: String, value: Boolean) {
            AppPreferences2.getInstance().putBoolean(storeId + zalbeliaSuccessKey, value)
        }

        /**
         * Setters write the same keys that the clear methods remove and the getters read.
         */
        fun setLastJobStatus(storeId: String, value: Boolean) {
            AppPreferences2.getInstance().putBoolean(storeId + lastJobStatusKey, value)
        }
    }
}
