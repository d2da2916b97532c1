/*
 * Keeps the per-store columns of the StoreList SQLite table and merges them into the Store objects
 * that StoreListTable gives. Single-column writes go through updateColumn, which finds the row by
 * StoreId and stores the value as text. getStoreList reads rows back and matches them to stores by
 * that same id. User names are encrypted with EncryptionService on the way in; on the way out,
 * decrypt returns a value that fails to decrypt exactly as it was stored.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.client.Receiver.repository.keystore.EncryptionHelper;
import com.pelvaro.client.Receiver.repository.keystore.EncryptionService;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.List;

/**
 * The StoreList table of ReceiverSqliteHelper: StoreListTable's rows, with the store id unique (the
 * other tables reference it), the user name kept encrypted, and the per-store server URL, sync time,
 * enabled flag and login view type.
 */
public class StoreListDao extends StoreListTable {
    private static final String TAG = "StoreListDao";
    private static final String TABLE = "StoreList";

    /**
     * StoreId is UNIQUE, so a second row with the same id cannot be inserted; a "StoreId=?" lookup
     * never matches a row whose id is null.
     */
    static final String CREATE_STORE_LIST_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (UserInput TEXT, UserName TEXT,"
            + " StoreType INTEGER, Address TEXT, URL TEXT, IsPreferred INTEGER, IsViaGateway INTEGER, Gateways TEXT, Beacons TEXT,"
            + " IsWebUIReady INTEGER, IsMandatory INTEGER, DisplayName TEXT, UseRSAToken INTEGER, UsingSmartCardAuth INTEGER,"
            + " StoreId TEXT UNIQUE, DefaultGateway TEXT, Srid TEXT, XaServerUrl TEXT, IsEnabled INTEGER, LastSyncTime INTEGER,"
            + " AMLLoginViewType TEXT);";
    /**
     * Each adds one column to a table that lacks it; the create statement above already has both
     * columns, so these apply only to a table made without them.
     */
    static final String UPGRADE_V17_SQL = "ALTER TABLE " + TABLE + " ADD LastSyncTime INTEGER";
    static final String UPGRADE_V24_SQL = "ALTER TABLE " + TABLE + " ADD AMLLoginViewType TEXT";

    /**
     * The same helper is also passed to StoreListTable; each method here opens its readable or
     * writable database from it per call.
     */
    private final SQLiteOpenHelper dbHelper;
    private final EncryptionService encryption;

    public StoreListDao(SQLiteOpenHelper dbHelper, EncryptionService encryption) {
        super(dbHelper);
        this.dbHelper = dbHelper;
        this.encryption = encryption;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_STORE_LIST_TABLE);
    }

    public void createIndexes(SQLiteDatabase db) {
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS StoreListStoreId ON " + TABLE + " (StoreId)");
    }

    public String dumpTable() {
        return ReceiverSqliteHelper.tableToString(TABLE, dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE, null));
    }

    /**
     * Rewrites the user names stored in plain text (rows written before encryption) encrypted.
     */
    public void encryptAllRows(SQLiteDatabase db) {
        // Works on the database passed in, not on dbHelper, so the caller's connection does the
        // reads and writes; each row is rewritten by its StoreId.
        Cursor cursor = db.rawQuery("SELECT StoreId, UserName FROM " + TABLE, null);
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("UserName", EncryptionHelper.encrypt(encryption, cursor.getString(1)));
                db.update(TABLE, values, "StoreId=?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
    }

    public List getStoreList() {
        // Starts from the stores StoreListTable gives and copies each row's columns onto the store
        // with the same id. The same list and store objects come back changed; a store with no row
        // keeps its values.
        List<IStoreRepository.UserStoreInput> stores = getStores();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT StoreId, UserName, XaServerUrl, LastSyncTime, IsEnabled FROM " + TABLE, null);
        try {
            while (cursor.moveToNext()) {
                for (IStoreRepository.UserStoreInput input : stores) {
                    Store store = input.getStore();
                    // A row with a null StoreId is skipped rather than compared.
                    if (cursor.getString(0) == null || !cursor.getString(0).equals(store.getStoreId())) {
                        continue;
                    }
                    // The user name is set for every store type; server URL, sync time and enabled
                    // flag are set only for a StoreFrontStore.
                    store.setUserName(decrypt(cursor.getString(1)));
                    if (store instanceof StoreFrontStore) {
                        ((StoreFrontStore) store).setServerHost(cursor.getString(2));
                        ((StoreFrontStore) store).setLastSyncTime(cursor.getLong(3));
                        // A null IsEnabled leaves the store's flag unchanged instead of reading as
                        // false.
                        if (!cursor.isNull(4)) {
                            ((StoreFrontStore) store).setStoreFlag(cursor.getInt(4) != 0);
                        }
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return stores;
    }

    public int insertStore(String userInput, Store store) {
        int result = addStore(userInput, store);
        // The extra columns are written only when addStore returns 0 and the store is not of the
        // excluded type. The row is found by the store type's ordinal and an upper-cased URL, so a
        // URL that differs only in letter case still matches. A null full user name is saved as an
        // encrypted empty string.
        if (result == 0 && store.getStoreType() != Store.StoreType.CITRIX_SERVER) {
            ContentValues values = new ContentValues();
            values.put("UserName", EncryptionHelper.encrypt(encryption, store.getFullUserName() == null ? "" : store.getFullUserName()));
            values.put("XaServerUrl", store.getXaServerUrl());
            dbHelper.getWritableDatabase().update(TABLE, values, "StoreType=? AND UPPER(URL)=?",
                    new String[]{Integer.toString(store.getStoreType().ordinal()), store.getUrl().toString().toUpperCase()});
        }
        return result;
    }

    public int insertStores(String userInput, List stores) {
        // Stops at the first nonzero result and returns it, and stores inserted before it stay. An
        // empty list gives 0.
        for (Object store : stores) {
            int result = insertStore(userInput, (Store) store);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public int updateStore(String userInput, Store store) {
        return removeStore(userInput, store);
    }

    public void deleteStore(String storeId) {
        dbHelper.getWritableDatabase().delete(TABLE, "StoreId=?", new String[]{storeId});
    }

    public void setStoreTimestamp(String storeId, long timestamp) {
        updateColumn(storeId, "LastSyncTime", timestamp);
    }

    /**
     * The store is to be fetched again: its sync time is dropped.
     */
    public void removeStoreRecord(String storeId) {
        updateColumn(storeId, "LastSyncTime", 0L);
    }

    public void setStoreFlag(String storeId, boolean enabled) {
        // For example, true is put as the text "1"; SQLite's INTEGER affinity stores it as the
        // integer 1, which getStoreList reads as non-zero, so true.
        updateColumn(storeId, "IsEnabled", enabled ? 1 : 0);
    }

    /**
     * Saves the server URL the sign-in returned for the store; gives the number of rows changed.
     */
    public int countStoreRowsByKey(String storeId, String xaServerUrl) {
        return updateColumn(storeId, "XaServerUrl", xaServerUrl);
    }

    /**
     * Saves the name the token validation returned for the store; gives the number of rows changed.
     */
    public int countStoreRows(String storeId, String displayName) {
        return updateColumn(storeId, "DisplayName", displayName);
    }

    public boolean setPreferenceValue(String storeId, String name, String value) {
        // The column name is used exactly as given; the result is true only if a row with this
        // store id changed.
        return updateColumn(storeId, name, value) > 0;
    }

    public String getPreferenceValue(String storeId, String name) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, new String[]{name}, "StoreId=?", new String[]{storeId}, null, null, null);
        try {
            // Null when no row has this store id, or when the column holds null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private int updateColumn(String storeId, String column, Object value) {
        ContentValues values = new ContentValues();
        // Each value is stored as its toString text, and null stays null; the count returned is 0
        // or 1, because StoreId is unique.
        values.put(column, value == null ? null : value.toString());
        return dbHelper.getWritableDatabase().update(TABLE, values, "StoreId=?", new String[]{storeId});
    }

    private String decrypt(String value) {
        try {
            // A RuntimeException from decryption is taken to mean a plain-text name, so the stored
            // value is returned unchanged.
            return EncryptionHelper.decrypt(encryption, value);
        } catch (RuntimeException e) {
            AppLogger.warn(TAG, "user name not encrypted yet");
            return value;
        }
    }
}
