package app.lease.storage

import app.zalbelia.util.ZalbeLiaUtil
import com.pelvaro.client.Receiver.repository.storage.ReceiverSqliteHelper

/**
 * The device's tree of lease nodes, per store, in the app database's lease metadata table.
 */
object LeaseNodeStore {
    private val db: ReceiverSqliteHelper
        get() = ReceiverSqliteHelper.getInstance()

    fun deleteStore(storeId: String) {
        db.removePreference(storeId)
    }

    @Suppress("UNCHECKED_CAST")
    fun getNodes(storeId: String, nodeId: Int): List<LeaseNodeClient>? =
        (db.getPreferenceList(storeId, nodeId) as List<LeaseNodeClient?>?)?.filterNotNull()

    /**
     * Deletes the node named after the domain and everything below it.
     */
    fun deleteDomain(storeId: String, domain: String) {
        val node = db.getPreferenceObject(storeId, domain) ?: return
        db.setPreferenceList(storeId, ZalbeLiaUtil.collectLeaseNodeIds(storeId, node).filterNotNull())
    }
}
