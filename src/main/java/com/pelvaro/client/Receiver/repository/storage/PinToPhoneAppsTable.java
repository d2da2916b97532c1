/*
 * Keeps per-store lists of pinned apps in one SQLite table with four text columns: store, ICA URI,
 * resource id and published content. The constructor stores the open helper, and each method gets
 * its database from it on every call. Writes run inside a transaction. The three getters share one
 * query and differ only in which column they collect. A row is identified by the pair of store and
 * resource id, and adding upserts on that pair.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PinToPhoneAppsTable implements IPinnedAppsTable {

    public static final String PINNED_APP_LIST_CURRENT_STORE = "CurrentStore";
    public static final String PINNED_APP_RESOURCE_ID = "PinnedAppResID";
    public static final String PINNED_APP_RESOURCE_ICA_URI = "PinnedAppICAUri";
    public static final String PINNED_APP_PUBLISHED_CONTENT = "PinnedAppResPublishedContent";

    private static final String TAG = "PNAFavoritesTable";
    private static final String PINNED_APP_LIST_TABLE = "PinnedAppsList";

    /**
     * The table has no key or unique constraint, so keeping one row per store and resource id pair
     * relies on addPinnedApps updating before it inserts; IF NOT EXISTS makes running this
     * statement again harmless.
     */
    static final String CREATE_PINNED_APP_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
            + PINNED_APP_LIST_TABLE + "("
            + PINNED_APP_LIST_CURRENT_STORE + " STRING,"
            + PINNED_APP_RESOURCE_ICA_URI + " STRING,"
            + PINNED_APP_RESOURCE_ID + " STRING,"
            + PINNED_APP_PUBLISHED_CONTENT + " STRING" + ")";

    private SQLiteOpenHelper mSQLiteOpenHelperPinnedApps;

    public PinToPhoneAppsTable(SQLiteOpenHelper helper) {
        mSQLiteOpenHelperPinnedApps = helper;
    }

    /**
     * Upserts one pinned app: rows already matching the store and resource id are rewritten,
     * otherwise a new row is inserted. Returns -1 when the id is null or anything fails, else the
     * count of rows updated, so a fresh insert returns 0 and rewriting one existing row returns 1.
     */
    @Override
    public int addPinnedApps(@NonNull String currentStore, String pinnedAppResourceICAURI, @NonNull String pinnedAppResourceId, String pinnedAppResourcePublishedContent) {
        Log.i(TAG, "addPinnedApps Started for store Id " + currentStore);
        int _result = -1;
        // A null resource id skips all work and returns the initial -1.
        if(pinnedAppResourceId != null) {
            ContentValues values = new ContentValues();
            // Building the values fails before any database is opened, so this early return leaves
            // nothing to end.
            try {
                values.put(PINNED_APP_LIST_CURRENT_STORE, currentStore);
                values.put(PINNED_APP_RESOURCE_ICA_URI, pinnedAppResourceICAURI);
                values.put(PINNED_APP_RESOURCE_ID, pinnedAppResourceId);
                values.put(PINNED_APP_PUBLISHED_CONTENT, pinnedAppResourcePublishedContent);
            }
            catch(Exception exp)
            {
                Log.i(TAG, "addPinnedApps Exception: " + exp.getStackTrace().toString());
                return _result;
            }
            // Update and insert share one transaction; endTransaction in the finally block commits
            // only if setTransactionSuccessful was reached, so a failed insert leaves the table
            // unchanged.
            SQLiteDatabase db = mSQLiteOpenHelperPinnedApps.getWritableDatabase();
            db.beginTransaction();
            try {
                // The SQL WHERE string targets the specified app rows for the CurrentStore
                // in the PinnedAppsList table
                _result = db.update(PINNED_APP_LIST_TABLE, values, PINNED_APP_LIST_CURRENT_STORE + "=? AND " + PINNED_APP_RESOURCE_ID + "=?",
                        new String[]{currentStore, pinnedAppResourceId});
                // Zero updated rows means the pair is new; insertOrThrow turns an insert failure
                // into an exception caught below rather than a -1 row id, and its row id is not
                // kept in the result.
                if (_result < 1) {
                    db.insertOrThrow(PINNED_APP_LIST_TABLE, null, values);
                }
                db.setTransactionSuccessful();
            }catch (Exception exp)
            {
                Log.i(TAG, "addPinnedApps Exception: " + exp.getStackTrace().toString());
                // The finally block still ends the transaction before this return, so nothing is
                // committed.
                return -1;
            }
            finally {
                db.endTransaction();
            }
            Log.i(TAG, "addPinnedApps Succeeded");
        }
        return _result;
    }

    /**
     * Deletes either every pinned app of the store when the id is null, or only rows matching both
     * store and id, then maps the deleted count to a status: 3 rows deleted gives 0, none matched
     * gives 1, an exception gives -1.
     */
    @Override
    public int removePinnedApps(@NonNull String currentStore, String pinnedAppResourceId) {
        Log.i(TAG, "removePinnedApps Started for store Id " + currentStore);
        int _result = -1;
        SQLiteDatabase db = mSQLiteOpenHelperPinnedApps.getWritableDatabase();
        db.beginTransaction();
        try {
            // removes all the pinned apps matching the CurrentStore value
            if(pinnedAppResourceId == null) {
                _result = db.delete(PINNED_APP_LIST_TABLE, PINNED_APP_LIST_CURRENT_STORE + "=?", new String[]{currentStore});
            }
            else {
                // removes the specific app entry matching the PinnedAppResourceId
                _result = db.delete(PINNED_APP_LIST_TABLE, PINNED_APP_LIST_CURRENT_STORE + "=?" + " AND " + PINNED_APP_RESOURCE_ID + "=?", new String[]{currentStore, pinnedAppResourceId});
            }
            db.setTransactionSuccessful();
        }catch (Exception exp)
        {
            Log.i(TAG, "removePinnedApps Exception: " + exp.getStackTrace().toString());
            return -1;
        }
        finally {
            db.endTransaction();
        }
        // The count is inverted here, so callers see 0 as success rather than as a row count.
        if (_result == 0 ) {
            _result = 1;
            Log.i(TAG, "removePinnedApps - Unable to remove the pinned app, can't find it.");
        }
        else {
            _result = 0;
            Log.i(TAG, "removePinnedApps Succeeded.");
        }
        return _result;
    }


    /**
     * Collects the resource id of each row for the store, skipping null values; returns null only
     * for a null store and an empty list when nothing matches.
     */
    @Override
    @Nullable
    public List<String> getPinnedAppsResIds(@NonNull String currentStore) {
        if (currentStore == null) return null;
        Log.i(TAG, "getPinnedAppsResIds  for curStore Id " +  currentStore);
        List<String> _favResources = new ArrayList<String>();
        String SELECT_QUERY = "SELECT * FROM " + PINNED_APP_LIST_TABLE + " WHERE " + PINNED_APP_LIST_CURRENT_STORE + "= ?";
        SQLiteDatabase db = mSQLiteOpenHelperPinnedApps.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{currentStore});
        // The count check keeps the do-while from reading a row on an empty cursor, where
        // moveToFirst finds no row for getString to read.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String mFavRes;
            do {
                int mColId = cursor.getColumnIndex(PINNED_APP_RESOURCE_ID);
                if(null != cursor.getString(mColId)) {
                    mFavRes = cursor.getString(mColId);
                    _favResources.add(mFavRes);
                }
            }
            while (cursor.moveToNext());
        }
        Log.i(TAG, "getPinnedApps Succeeded Size: " + _favResources.size());
        if (cursor != null) cursor.close();
        // The cursor is closed first, then the database taken from the helper, so the next call
        // opens it again through the helper.
        db.close();
        return _favResources;
    }

    /**
     * Same query and loop as getPinnedAppsResIds but reading the ICA URI column; rows with a null
     * URI are left out, so this list can be shorter than the id list and positions in the two
     * lists need not line up.
     */
    @Override
    @Nullable
    public List<String> getPinnedAppsResURIs(@NonNull String currentStore) {
        if (currentStore == null) return null;
        Log.i(TAG, "getPinnedAppsResURIs  for curStore id " +  currentStore);
        List<String> _favResources = new ArrayList<String>();
        String SELECT_QUERY = "SELECT * FROM " + PINNED_APP_LIST_TABLE + " WHERE " + PINNED_APP_LIST_CURRENT_STORE + "= ?";
        SQLiteDatabase db = mSQLiteOpenHelperPinnedApps.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{currentStore});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String mFavRes;
            do {
                int mColId = cursor.getColumnIndex(PINNED_APP_RESOURCE_ICA_URI);
                if(null != cursor.getString(mColId)) {
                    mFavRes = cursor.getString(mColId);
                    _favResources.add(mFavRes);
                }
            }
            while (cursor.moveToNext());
        }
        Log.i(TAG, "getPinnedApps Succeeded Size: " + _favResources.size());
        if (cursor != null) cursor.close();
        db.close();
        return _favResources;
    }

    /**
     * Same pattern again for the published content column, with null content skipped; this getter
     * also returns null for a null store even though it has no Nullable annotation.
     */
    @Override
    public List<String> getPinnedAppsResPublishedContent(@NonNull String currentStore) {
        if (currentStore == null) return null;
        Log.i(TAG, "getPinnedAppsResPublishedContent  for curStore id " +  currentStore);
        List<String> _favResources = new ArrayList<String>();
        String SELECT_QUERY = "SELECT * FROM " + PINNED_APP_LIST_TABLE + " WHERE " + PINNED_APP_LIST_CURRENT_STORE + "= ?";
        SQLiteDatabase db = mSQLiteOpenHelperPinnedApps.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{currentStore});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String mFavRes;
            do {
                int mColId = cursor.getColumnIndex(PINNED_APP_PUBLISHED_CONTENT);
                if(null != cursor.getString(mColId)) {
                    mFavRes = cursor.getString(mColId);
                    _favResources.add(mFavRes);
                }
            }
            while (cursor.moveToNext());
        }
        Log.i(TAG, "getPinnedApps Succeeded Size: " + _favResources.size());
        if (cursor != null) cursor.close();
        db.close();
        return _favResources;
    }
}
