/*
 * Reads and writes per-store service endpoint rows in the StoreFrontServiceEndpointsTable SQLite
 * table, keyed by store id and service name, with each URL kept encrypted and Base64-encoded
 * through EncryptionHelper. Writers encrypt before storing and readers decrypt after querying.
 * Inserts and deletes each run inside a single transaction.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentValues
import android.database.SQLException
import com.pelvaro.client.Receiver.repository.keystore.EncryptionHelper
import com.pelvaro.client.Receiver.repository.keystore.EncryptionService
import com.pelvaro.client.Receiver.util.AppLogger

class ServiceEndpointsTable constructor(
    private val dbHelper: ReceiverSqliteHelper,
    private val encryption: EncryptionService
) {

    companion object

    private val TAG = "StoreFrontServiceEndpointsTable"

    /**
     * Returns a map from service name to decrypted URL for every row of the store, or an empty map
     * when there are none.
     */
    fun getServiceEndpoints(storeId: String): java.util.HashMap<String?, String?> {
        AppLogger
            .error(TAG, "getServiceEndpointUrl for store $storeId")
        val db = dbHelper.writableDatabase
        val cursor = db.query(
            "StoreFrontServiceEndpointsTable",
            arrayOf(
                "serviceName",
                "serviceUrl"
            ),
            "StoreId=?", arrayOf(storeId), null, null, null
        )
        // Sized to the row count so the map does not need to grow while it fills.
        val serviceEndpoints: java.util.HashMap<String?, String?> = java.util.HashMap(cursor.count)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            val serviceNameIndex =
                cursor.getColumnIndex("serviceName")
            val serviceUrlIndex =
                cursor.getColumnIndex("serviceUrl")
            do {
                // getColumnIndex gives -1 for an absent column; both indexes are checked so such
                // rows are skipped instead of throwing.
                if (serviceNameIndex >= 0 && serviceUrlIndex >= 0) {
                    // A URL that decrypts to null is stored as the text "null", because toString
                    // on a null Kotlin value returns that string.
                    serviceEndpoints[cursor.getString(serviceNameIndex)] = EncryptionHelper.decrypt(encryption, cursor.getString(serviceUrlIndex))
                            .toString()
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return serviceEndpoints
    }

    /**
     * Only the first matching row is read; returns null when there is no row or the stored URL is
     * null.
     */
    fun getServiceEndpointUrlByName(storeId: String, serviceName: String): String? {
        AppLogger
            .error(
                TAG,
                "getServiceEndpointUrlByName for store $storeId with serviceName $serviceName"
            )
        val db = dbHelper.writableDatabase
        val cursor = db.query(
            "StoreFrontServiceEndpointsTable",
            arrayOf(
                "serviceUrl"
            ),
            "StoreId=? And serviceName=?", arrayOf(
                storeId,
                serviceName
            ), null, null, null
        )
        var serviceUrl: String? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            val serviceUrlIndex =
                cursor.getColumnIndex("serviceUrl")
            if (serviceUrlIndex >= 0) {
                serviceUrl = cursor.getString(serviceUrlIndex)
                serviceUrl = EncryptionHelper.decrypt(encryption, serviceUrl)
            }
        }
        cursor.close()
        return serviceUrl
    }

    /**
     * Returns false if any row failed to write, but the transaction is still marked successful, so
     * the rows that did write are committed.
     */
    fun insertServiceEndpoints(storeId: String, serviceEndpoints: HashMap<String, String>): Boolean {
        AppLogger
            .error(TAG, "insertServiceEndpoints for store $storeId")
        val db = dbHelper.writableDatabase
        var result = true
        db.beginTransaction()
        for (entry in serviceEndpoints.entries) {
            val key = entry.key
            val value = entry.value
            val values = ContentValues()
            values.put("StoreId", storeId)
            values.put("serviceName", key)
            values.put(
                "serviceUrl",
                EncryptionHelper.encrypt(encryption, value)
            )
            // replace is SQLite's INSERT OR REPLACE, so a row that clashes on a unique constraint
            // is overwritten; it returns -1 on failure instead of throwing.
            val rows = db.replace("StoreFrontServiceEndpointsTable", null, values)
            if (rows == -1L) {
                result = false
            }
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        return result
    }

    /**
     * Deletes the store's rows whose names are in serviceNames and returns how many were removed.
     * An empty set skips the database and returns 0, and an SQLException rolls back and also
     * returns 0.
     */
    fun removeServiceEndpoints(storeId: String, serviceNames: Set<String?>): Int {
        AppLogger.error(TAG, "removeServiceEndpoints")
        var deleted = 0
        if (serviceNames.isNotEmpty()) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // Builds one placeholder per name. For {"a","b"} the clause is "StoreId = ? AND
                // serviceName IN (?,?)", with storeId bound at 1 and the names at 2 and 3; both
                // loops walk the same set, so the order matches.
                val sql = StringBuilder("StoreId = ? AND serviceName IN (")
                var sep = ""
                for (@Suppress("UNUSED_VARIABLE") itemId in serviceNames) {
                    sql.append(sep).append("?")
                    sep = ","
                }
                val query = sql.append(")").toString()
                val stmt = db.compileStatement("DELETE from StoreFrontServiceEndpointsTable where $query")
                var serviceNameIndex = 2
                stmt.bindString(1, storeId)
                for (serviceName in serviceNames) {
                    stmt.bindString(serviceNameIndex++, serviceName)
                }
                deleted = stmt.executeUpdateDelete()
                // Without this call, the endTransaction in finally rolls the delete back, which is
                // what happens when executeUpdateDelete throws.
                db.setTransactionSuccessful()
            } catch (e: SQLException) {
                AppLogger
                    .info(TAG, "removeServiceEndpoints with Exception: " + AppLogger.stackTraceOf(e))
            } finally {
                db.endTransaction()
            }
        }
        return deleted
    }
}
