/*
 * Stores pinned app records in the PinnedAppsList SQLite table, through an SQLiteOpenHelper
 * supplied by the caller. Adding a record updates a matching row or inserts a new one inside a
 * single transaction. Removal deletes by store, optionally narrowed to one resource id, inside a
 * transaction. Reads return the resource ids for a store SRID, and dumpTable returns the whole
 * table as text.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class PinnedAppsTable {
    static final String TAG = "PinToPhoneAppsTable";

    private SQLiteOpenHelper dbHelper;

    public PinnedAppsTable(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns -1 when resId is null or on any failure. Otherwise it returns the number of updated
     * rows when a row matched, or the new row id when it inserted. For example, re-adding an
     * existing app returns 1 from the update rather than that row's id.
     */
    public int addPinnedApps(String storeId, String storeSrid, String icaUri, String resId, String resPublishedContent) {
        AppLogger.warn(TAG, "addPinnedApps Started for store Id " + storeId);
        if (resId == null) {
            return -1;
        }

        ContentValues v = new ContentValues();
        try {
            v.put("CurrentStore", storeId);
            v.put("pinnedAppStoreSRID", storeSrid);
            v.put("PinnedAppICAUri", icaUri);
            v.put("PinnedAppResID", resId);
            v.put("PinnedAppResPublishedContent", resPublishedContent);

        } catch (Exception e) {
            AppLogger.info(TAG, "addPinnedApps Exception: " + AppLogger.stackTraceOf(e));
            return -1;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        int rowId = -1;
        try {
            rowId = db.update("PinnedAppsList",
                    v,
                    "CurrentStore=? AND PinnedAppResID=? AND pinnedAppStoreSRID=?",
                    new String[]{storeId, resId, storeSrid});

            // No matching row to update (0 updated), so the record is inserted; insertOrThrow
            // raises instead of returning -1, which sends failures to the catch.
            if (rowId < 1) {
                rowId = (int) db.insertOrThrow("PinnedAppsList", null, v);
            }
            // Marked successful only after the update or insert completes, so a throw in either
            // step makes endTransaction roll the write back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.info(TAG, "addPinnedApps Exception: " + AppLogger.stackTraceOf(e));
            // The finally block still runs after this return, so the transaction is always ended.
            return -1;
        } finally {
            db.endTransaction();
        }
        AppLogger.warn(TAG, "addPinnedApps Succeeded");

        return rowId;
    }

    /**
     * Returns 0 when rows were deleted, 1 when nothing matched, and -1 on an exception. The SRID
     * argument is compared with the CurrentStore column, and a null resId deletes every row for
     * that store.
     */
    public int removePinnedApps(String appStoreSRID, String resId) {
        AppLogger.warn(TAG, "removePinnedApps Started for store Id " + appStoreSRID);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = 0;
        db.beginTransaction();
        try {
            if (resId == null)
                deletedRows = db.delete("PinnedAppsList",
                        "CurrentStore=?",
                        new String[]{appStoreSRID});
            else
                deletedRows = db.delete("PinnedAppsList",
                        "CurrentStore=? AND PinnedAppResID=?",
                        new String[]{appStoreSRID, resId});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.info(TAG, "removePinnedApps Exception: " + AppLogger.stackTraceOf(e));
            return -1;
        } finally {
            db.endTransaction();
        }

        if (deletedRows == 0) {
            AppLogger.warn(TAG, "removePinnedApps - Unable to remove the pinned app, can't find it.");
            return 1;
        }
        AppLogger.warn(TAG, "removePinnedApps Succeeded.");

        return 0;
    }

    //get list of pinned app resource ids for the store SRID
    public List getPinnedAppResIds(String appStoreSRID) {
        // A null SRID yields null rather than an empty list, so callers must check both cases.
        if (appStoreSRID == null) {
            return null;
        }
        AppLogger.warn(TAG, "getPinnedAppsResIds " + " for curStore Id " + appStoreSRID);
        List<String> pinnedAppsList = new ArrayList<String>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM PinnedAppsList WHERE pinnedAppStoreSRID= ?", new String[]{appStoreSRID});

        int resColumnIndex = cursor.getColumnIndex("PinnedAppResID");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String pinnedAppId = cursor.getString(resColumnIndex);
                // Rows with a null PinnedAppResID are skipped, so the list can be shorter than the
                // cursor's row count.
                if (pinnedAppId != null) {
                    pinnedAppsList.add(cursor.getString(resColumnIndex));
                }
            } while (cursor.moveToNext());
        }

        AppLogger.warn(TAG, "getPinnedApps Succeeded Size: " + pinnedAppsList.size());
        cursor.close();
        // The database obtained from the helper is closed after each read, so the next call gets a
        // newly opened one.
        db.close();

        return pinnedAppsList;
    }

    public String dumpTable() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // try-with-resources closes the cursor even if tableToString throws.
        try (Cursor cursor = db.rawQuery("SELECT * FROM PinnedAppsList", null)) {
            return ReceiverSqliteHelper.tableToString("PinnedAppsList", cursor);
        }
    }
}
