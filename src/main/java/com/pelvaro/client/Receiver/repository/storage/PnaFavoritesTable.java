/*
 * Stores favorite resource ids in the PNAList table, keyed by store nickname and user name. It
 * builds on BaseTableHelper, which is given the helper and the table name. Adding a favorite
 * updates an exact match or inserts it inside a transaction, and removal goes through the base
 * class's deleteRows. Reads return the resource ids for a store and user, and dumpTable returns
 * the table as text.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class PnaFavoritesTable extends BaseTableHelper
{
    static final String TAG = "PNAFavoritesTable";

    public PnaFavoritesTable (SQLiteOpenHelper dbHelper) {
        super(dbHelper, "PNAList");
    }

    /**
     * Returns -1 when username or resId is null or on any exception. Otherwise it returns the
     * update count of 1 for an existing favorite, or the new row id after an insert. A null
     * curStore throws in getNickname inside the first try, so it also ends in -1.
     */
    public int addPnaFavorite(Store curStore, String username, String resId)
    {
        AppLogger.warn(TAG,"addPNAFavorites Started for curStore and UserName "+ curStore+username);
        if ((username == null) || (resId == null))
    {
        return -1;
    }

        ContentValues v = new ContentValues();
        try
        {
            v.put("CurrentStore", curStore.getNickname());
            v.put("UserName", username);
            v.put("PNAResourceId", resId);
        }
        catch (Exception e)
        {
            AppLogger.info(TAG,"addPNAFavorites Exception: "+ AppLogger.stackTraceOf(e));
            return -1;
        }

        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        db.beginTransaction();

        int rowId = -1;
        try
        {
            rowId = db.update("PNAList", v, "CurrentStore=? AND UserName=? AND PNAResourceId=?",
                    new String[]{curStore.getNickname(),username,resId});
            // Any update count other than exactly 1 falls through to an insert.
            if (rowId == 1)
            {
                db.setTransactionSuccessful();

            }
            else
            {
                rowId = (int)db.insertOrThrow("PNAList", null, v);
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            AppLogger.info(TAG,"addPNAFavorites Exception: "+ AppLogger.stackTraceOf(e));
            return -1;
        }
        finally
        {
            db.endTransaction();
        }

        AppLogger.warn(TAG,"addPNAFavorites Succeeded");

        return rowId;

    }
    /**
     * Returns what deleteRows returns, or -1 if it throws or if curStore is null, because
     * getNickname is then called on null.
     */
    public int removePnaFavorite(Store curStore, String username, String resId)
    {
        int deletedRows = -1;
        try {
            deletedRows = deleteRows("CurrentStore=? AND UserName=? AND PNAResourceId=?",
                    new String[]{curStore.getNickname(), username, resId});
        }
        catch (Exception e)
        {
            AppLogger.info(TAG,"removePNAFavorite Exception: "+ AppLogger.stackTraceOf(e));
            return -1;
        }

        return deletedRows;
    }
    //get list of favorite PNA resource ids for the store and user
    public List getPnaFavorites(Store curStore, String username)
    {
        // Null arguments give null rather than an empty list.
        if ((curStore == null) || (username == null))
        {
            return null;
        }
        AppLogger.warn(TAG,"getPNAFavorites "+ " for curStore" + curStore);
        List<String> pnaList = new ArrayList<String>();

        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM PNAList WHERE CurrentStore= ? AND UserName= ?" ,new String[]{curStore.getNickname(),username});

        int resColumnIndex = cursor.getColumnIndex("PNAResourceId");
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            do {
                // Unlike PinnedAppsTable, null resource ids are added to the list as they are.
                pnaList.add(cursor.getString(resColumnIndex));
            }
            while (cursor.moveToNext());
        }

        AppLogger.warn(TAG,"getPNAFavorites Succeeded Size: " +pnaList.size());
        cursor.close();
        // The database is closed after each read, as in PinnedAppsTable.
        db.close();

        return pnaList;
    }
    public String dumpTable()
    {
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT * FROM PNAList", null)) {
            return ReceiverSqliteHelper.tableToString("PNAList", cursor);
        }
    }

}
