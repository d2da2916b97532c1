/*
 * Exposes the EventHubData table of the shared receiver database through a content provider that
 * answers one URI, the EventHubData path under the authority registered in onCreate. Insert, query
 * and update each fetch the database helper on demand, check the URI against that single match
 * code and then act on the table. Delete and getType do nothing. Calls that do not match, or that
 * lack the arguments they need, return null or zero instead of throwing.
 */
package com.pelvaro.client.Receiver.repository.casAnalytics

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

import com.pelvaro.client.Receiver.repository.storage.ReceiverSqliteHelper
import com.pelvaro.client.Receiver.util.AppLogger

class EventHubProvider : ContentProvider() {
    private val TAG = "EventHubProvider"
    private val storeIdColumn = "StoreId"
    private val icaSridColumn = "ica_srid"
    /**
     * This field is filled by getDatabaseHelper on the first data call, not in onCreate, and the
     * cached helper is reused after that.
     */
    private var databaseHelper: SQLiteOpenHelper? = null
    private val eventHubMatchCode = 1
    private var uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    fun getDatabaseHelper(): SQLiteOpenHelper? {
        if (databaseHelper == null)
            databaseHelper = ReceiverSqliteHelper.getInstance()

        return databaseHelper
    }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        databaseHelper = getDatabaseHelper()
        var insertUri: Uri? = null

        // to check if URI matches eventHubMatchCode
        if (uriMatcher.match(uri) == eventHubMatchCode) {
            val database = databaseHelper?.writableDatabase

            if (database != null) {
                // An empty string is passed as the null-column hack. SQLite's insert returns -1 on
                // failure, so only a positive row id counts as success.
                val insertedRowId = database.insert("EventHubData", "", values)
                if (insertedRowId > 0) {
                    // The returned URI copies the request's scheme, authority and path, so it
                    // names the table, not the new row.
                    val newUriBuilder = Uri.Builder()
                    insertUri = newUriBuilder.scheme(uri.scheme)
                            .authority(uri.authority)
                            .path(uri.path)
                            .build()
                }
                else{
                    AppLogger.info(TAG, "Insert failed for " + uri)
                }
            }
        } else {
            AppLogger.info(TAG, "Insert not supported for " + uri)
        }

        return insertUri
    }

    override fun onCreate(): Boolean {
        return try {
            uriMatcher.addURI("com.pelvaro.client.Receiver.repository.casAnalytics.EventHubProvider", "EventHubData", eventHubMatchCode)
            true
        } catch (e: Exception) {
            AppLogger.info(TAG, "Failed to create CasEventHubProvider, exception: " + e)
            false
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        var cursor: Cursor? = null
        // Both selection and selectionArgs must be non-null, or the method returns a null cursor
        // without opening the database.
        if (selection != null && selectionArgs != null){
            databaseHelper = getDatabaseHelper()

            if (uriMatcher.match(uri) == eventHubMatchCode) {
                val database = databaseHelper?.readableDatabase

                // The selection text only chooses the branch. An empty selection returns every row
                // and ignores the arguments. Any other selection filters on StoreId and binds
                // selectionArgs to its one placeholder, so the array should hold exactly one
                // value: for example, selection "x" with args ["42"] returns the rows whose
                // StoreId is 42.
                cursor = if ("".equals(selection, ignoreCase = true)) {
                    database?.rawQuery(
                        java.lang.String.format(
                            "SELECT * FROM %s",
                            "EventHubData"
                        ), null
                    )
                } else {
                    database?.rawQuery(
                        "SELECT * FROM EventHubData WHERE " + storeIdColumn + "= ?",
                        selectionArgs
                    )

                }

                if (null != cursor) {
                    AppLogger.verbose(TAG, "Query succeeded for " + uri)
                }
                else {
                    AppLogger.info(TAG, "Query failed for " + uri)
                }
            }
        }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        var updateCount = 0

        // Unlike query, this passes the caller's selection and arguments to SQLite unchanged. If
        // any of the three inputs is null, the count stays zero.
        if (values != null && selection != null && selectionArgs != null){
            databaseHelper = getDatabaseHelper()

            if (uriMatcher.match(uri) == eventHubMatchCode) {
                val database = databaseHelper?.writableDatabase

                if (database != null) {
                    updateCount = database.update(
                        "EventHubData",
                        values,
                        selection, selectionArgs
                    )
                }
            }
            else {
                AppLogger.info(TAG, "update not supported for " + uri)
            }
        }
        return updateCount
    }
}
