/*
 * Deletes rows from one named table inside a transaction on the helper's writable database, and
 * reduces the outcome to a status code. Subclasses get the shared SQLiteOpenHelper through
 * getDbHelper.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelvaro.client.Receiver.util.AppLogger

open class BaseTableHelper(private var dbHelper: SQLiteOpenHelper, tableName: String) {
    private val logTag = "BaseTable"

    private var tableName: String = tableName

    /**
     * Returns -1 when delete throws, 1 when no row matched and 0 when at least one row was
     * removed. For example, a where clause matching two rows returns 0.
     */
    fun deleteRows(where: String, params: Array<String>): Int {
        var rc: Int = 0
        val db: SQLiteDatabase = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            rc = db.delete(tableName, where, params)

            db.setTransactionSuccessful()
        }
        catch (ex: Exception) {
            AppLogger.warn(logTag,"deleteTableRow Row Exception: in  table $tableName ${AppLogger.stackTraceOf(ex)}")
            // The transaction was never marked successful, so the endTransaction call in finally
            // rolls it back.
            return -1
        } finally {
            db.endTransaction()
        }

        if (rc==0) {
            AppLogger.warn(logTag,"deleteTableRow Unable to remove the store, can't find it. in  table $tableName")
            return 1
        }

        AppLogger.warn(logTag,"deleteTableRow Succeeded. in  table  $tableName")

        return 0
    }

    protected fun getDbHelper(): SQLiteOpenHelper {
        return dbHelper
    }
}
