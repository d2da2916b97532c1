/*
 * Keeps one encrypted lease-properties string per store id in an SQLite table. Saving encrypts the
 * text with EncryptionHelper and writes it with a replace inside a transaction. Reading queries by
 * store id and decrypts the first matching row, so values must be written through
 * saveLeaseProperties for getLeaseProperty to read them back.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentValues
import com.pelvaro.client.Receiver.repository.keystore.EncryptionHelper
import com.pelvaro.client.Receiver.repository.keystore.EncryptionService
import com.pelvaro.client.Receiver.util.AppLogger

/**
 * This class handles client lease **properties** for one or more stores.
 */
class LeasePropertiesStore(
    private val mSQLiteOpenHelper: ReceiverSqliteHelper,
    private val mEncryption: EncryptionService
) {
    private val tableName = "LeasePropertiesTable"

    companion object

    /**
     * Returns null when no row matches the store id or the column is missing; otherwise only the
     * first row's value is decrypted and returned.
     */
    fun getLeaseProperty(storeId: String): String? {
        AppLogger.verbose(tableName, "getLeaseProperty for store $storeId")
        val cursor = mSQLiteOpenHelper.writableDatabase.query(
            tableName,
            arrayOf("leaseProperties"),
            "StoreId=?",
            arrayOf(storeId),
            null,
            null,
            null
        )
        var properties: String? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex("leaseProperties")
            if (columnIndex >= 0) {
                properties = EncryptionHelper.decrypt(mEncryption, cursor.getString(columnIndex))
            }
        }
        cursor.close()
        return properties
    }

    /**
     * Replace inserts the row, or overwrites one that conflicts on a unique key; it returns -1 on
     * failure, which becomes false.
     */
    fun saveLeaseProperties(storeId: String, leaseProperties: String): Boolean {
        AppLogger.verbose(tableName, "insertOrUpdateLeaseProperties for store $storeId")
        val contentValues = ContentValues().apply {
            put("StoreId", storeId)
            put("leaseProperties", EncryptionHelper.encrypt(mEncryption, leaseProperties))
        }
        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            val res = db.replace(tableName, null, contentValues)
            // Marked successful before returning, so endTransaction in the finally block commits
            // the write instead of rolling it back.
            db.setTransactionSuccessful()
            return res != -1L
        } finally {
            db.endTransaction()
        }
    }
}
