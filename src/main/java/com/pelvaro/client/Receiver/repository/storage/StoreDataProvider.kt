/*
 * Serves store entries from the SQLite tables StoreList and DirectICAStoreList through a
 * ContentProvider, where the URI path chooses the operation. onCreate must register the four paths
 * before query or update can match anything. An unmatched URI gives a null cursor from query and 0
 * from update. Values written by update are encrypted, and reads decrypt the columns they copy,
 * except a first column named URL. findStoreId links the plain address a caller passes to a
 * DirectICAStoreList row id.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.pelvaro.client.Receiver.repository.cst.CSTProviderHelper
import com.pelvaro.client.Receiver.util.AppLogger

open class StoreDataProvider : ContentProvider() {
    private val TAG = "StoreDataProvider"
    /**
     * Codes that uriMatcher returns for the paths registered in onCreate; ADDED_STORE_CODE is 0,
     * which is still distinct from UriMatcher.NO_MATCH (-1).
     */
    private val DIRECT_ICA_STORE_CODE = 1
    private val ADDED_STORE_CODE = 0
    private val FETCH_STORE_LIST_CODE = 2
    private val UPDATE_ALL_STORES_CODE = 3
    private var uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
    private var dbHelper: SQLiteOpenHelper? = null

    /**
     * Appends each row of tableName to returnCursor, tagged with the StoreType ordinal chosen from
     * the table name. Projected column i (i ≥ 1) is decrypted into slot i+1, so for projection
     * [URL, A, B] a row starts [url, ordinal, dec(A), dec(B)]. Nothing is added when db is null,
     * the table is empty or projection is null.
     */
    private fun copyRows(db: SQLiteDatabase?, tableName: String, projection: Array<String>?, returnCursor: MatrixCursor) {
        val storeType = if (tableName == "StoreList") {
            CSTProviderHelper.StoreType.ADDED_STORE
        } else {
            CSTProviderHelper.StoreType.DIRECT_ICA_STORE
        }

        db?.query(tableName, projection, null, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && projection != null) {
                do {
                    // Row layout: first column, store type, then the remaining projected columns
                    val row = arrayOfNulls<String>(6)
                    row[0] = if (cursor.getColumnName(0) == "URL") {
                        cursor.getString(0) // No need to decrypt URL
                    } else {
                        CSTProviderHelper.decrypt(cursor.getString(0))
                    }
                    row[1] = storeType.ordinal.toString()
                    for (i in 1 until projection.size) {
                        row[i + 1] = CSTProviderHelper.decrypt(cursor.getString(i))
                    }
                    returnCursor.addRow(row)
                } while (cursor.moveToNext())
            }
        }
    }

    /**
     * The cursor, which is null when db is null, goes through the CSTProviderHelper toMatrixCursor
     * extension.
     */
    private fun queryTable(db: SQLiteDatabase?, tableName: String, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?) : Cursor? {
        val cursor = db?.query(tableName, projection, selection, selectionArgs, null, null, null)
        return with(CSTProviderHelper) { cursor.toMatrixCursor() }
    }

    /**
     * Open so a subclass can supply its own helper; otherwise the ReceiverSqliteHelper instance is
     * fetched once and cached in dbHelper.
     */
    open fun getDbHelper(): SQLiteOpenHelper? {
        if (dbHelper == null) {
            dbHelper = ReceiverSqliteHelper.getInstance()
        }
        return dbHelper
    }

    /**
     * Scans DirectICAStoreList row by row, comparing the decrypted column 1 with store, and
     * returns column 0 of the first match. Returns -1 when db is null, the table is empty or no
     * row matches.
     */
    fun findStoreId(db: SQLiteDatabase?, store: String?): Int {
        db?.query("DirectICAStoreList", null, null, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    if (CSTProviderHelper.decrypt(cursor.getString(1)) == store) {
                        return cursor.getInt(0)
                    }
                } while (cursor.moveToNext())
            }
        }

        return -1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): Nothing? {
        return null
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }

    override fun onCreate(): Boolean {
        try {
            uriMatcher.addURI("com.pelvaro.client.Receiver.repository.storage.StoreDataProvider", "AddedStore", ADDED_STORE_CODE)
            uriMatcher.addURI("com.pelvaro.client.Receiver.repository.storage.StoreDataProvider", "DirectICAStore", DIRECT_ICA_STORE_CODE)
            uriMatcher.addURI("com.pelvaro.client.Receiver.repository.storage.StoreDataProvider", "FetchCSTStoreList", FETCH_STORE_LIST_CODE)
            uriMatcher.addURI("com.pelvaro.client.Receiver.repository.storage.StoreDataProvider", "UpdateAllStores", UPDATE_ALL_STORES_CODE)
            return true
        } catch (e: Exception) {
            AppLogger.error(TAG, "Failed to create StoreDataProvider, exception")
        }
        return false
    }

    @Override
    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val sqLiteDatabase = getDbHelper()?.readableDatabase

        var cursor: Cursor? = null
        val match = uriMatcher.match(uri)
        if (match == ADDED_STORE_CODE) {
            // select a store
            cursor = queryTable(sqLiteDatabase, "StoreList", projection, "URL=?", selectionArgs)
        } else if (match == DIRECT_ICA_STORE_CODE) {
            // select a direct ICA store
            val selection = "_id= ${findStoreId(sqLiteDatabase, selectionArgs?.get(0))}"
            // The id is written into the selection string, so selectionArgs is not passed on; with
            // no match the selection becomes "_id= -1".
            cursor = queryTable(sqLiteDatabase, "DirectICAStoreList", projection, selection, null)
        } else if (match == FETCH_STORE_LIST_CODE) {
            // fetch store list
            val storeProjection = projection?.toMutableList()
            // Builds three column lists from one mutable copy, taking each array before the next
            // edit. For projection [A, B], StoreList is read as [URL, A, B], DirectICAStoreList as
            // [DirectICAStore, A, B], and the merged cursor's columns are [DirectICAStore,
            // StoreType, A, B].
            storeProjection?.add(0, "URL")
            val addedStoreProjection = storeProjection?.toTypedArray()
            storeProjection?.removeAt(0)
            storeProjection?.add(0, "DirectICAStore")
            val directICAStoreProjection = storeProjection?.toTypedArray()
            storeProjection?.add(1, "StoreType")

            val matrixCursor = MatrixCursor(storeProjection?.toTypedArray())

            copyRows(sqLiteDatabase, "StoreList", addedStoreProjection, matrixCursor)
            copyRows(sqLiteDatabase, "DirectICAStoreList", directICAStoreProjection, matrixCursor)
            cursor = matrixCursor
        }

        if (cursor != null) {
            AppLogger.info(TAG, "Query succeeded for $uri")
        } else {
            AppLogger.error(TAG, "Query failed for $uri")
        }
        return cursor
    }

    @Override
    override fun update(uri: Uri, inputValues: ContentValues?, selection: String?, selectionArgs: Array<String?>?): Int {
        val db = getDbHelper()?.writableDatabase

        // Store, column name and value all come from URI query parameters; only the value is
        // encrypted.
        var url = uri.getQueryParameter("StoreParameter")
        val values = ContentValues()
        val key = uri.getQueryParameter("CSTColumnParameter")
        val value = CSTProviderHelper.encrypt(uri.getQueryParameter("CSTValueParameter"))
        values.put(key, value)

        var numRowsAffected: Int? = null
        val match = uriMatcher.match(uri)
        if (match == ADDED_STORE_CODE) {
            // update a normal store
            numRowsAffected = db?.update("StoreList", values, "URL=?", arrayOf(url))
        } else if (match == DIRECT_ICA_STORE_CODE) {
            // With no decrypted match, a new row is inserted that holds the encrypted address in
            // DirectICAStore plus the given column; otherwise the existing row is updated by _id.
            val columnId = findStoreId(db, url)
            if (columnId == -1) {
                // a new direct ICA store
                url = CSTProviderHelper.encrypt(url)
                values.put("DirectICAStore", url)
                numRowsAffected = db?.insert("DirectICAStoreList", null, values)?.toInt()
            } else {
                // an existing direct ICA store
                numRowsAffected = db?.update("DirectICAStoreList", values, "_id=?", arrayOf("$columnId"))
            }
        } else if (match == UPDATE_ALL_STORES_CODE) {
            // Sets the column on every row of both tables, but the count returned comes from the
            // DirectICAStoreList update alone.
            db?.update("StoreList", values, null, null)
            numRowsAffected = db?.update("DirectICAStoreList", values, null, null)
        } else {
            numRowsAffected = 0
        }
        return numRowsAffected ?: 0
    }
}
