/*
 * Persists file-type-association rows in the FTAAppsList table, each linking a store id, an ICA
 * URI and a MIME type, with the URI column held encrypted. Writes pass the URI through encrypt,
 * which runs it through EncryptionService and Base64-encodes it, and getUrisForMimeType reverses
 * this with decrypt. The store-id and MIME-type columns stay plain text and are queried directly.
 * encryptExistingUris converts URI values already in the table in place, using the database its
 * caller passes in rather than the helper. Many failures are logged and reported as null or -1
 * instead of thrown.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.pelvaro.client.Receiver.repository.keystore.EncryptionService;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FtaAppsTable extends BaseTableHelper
{
    private final static String LOG_TAG = "FTAAppsTable";
    /**
     * Supplies the cipher for the URI column, and both private helpers below depend on it.
     */
    private EncryptionService encryptionService;

    public FtaAppsTable(SQLiteOpenHelper dbHelper, EncryptionService encryptionService)
    {
        super(dbHelper, "FTAAppsList");
        this.encryptionService = encryptionService;
    }

    /**
     * Inverse of encrypt: it Base64-decodes with NO_WRAP, decrypts, and builds a String with the
     * platform default charset. It returns null for null input and for any decode or decryption
     * failure, so a caller cannot tell a stored null from an unreadable value.
     */
    private String decrypt(String src)
    {
        if (null == src) {
            return null;
        }

        try {
            byte[] encryptedData = Base64.decode(src, Base64.NO_WRAP);
            return new String(encryptionService.decrypt(encryptedData));
        } catch (Exception e) {
            AppLogger.info(LOG_TAG, "error in decrypting data");
            return null;
        }
    }

    /**
     * Converts the string to bytes with the platform default charset, encrypts them, and
     * Base64-encodes the result with NO_WRAP so the stored text has no line breaks. Null input or
     * any exception gives null.
     */
    private String encrypt(String src)
    {
        if (null == src) {
            return null;
        }

        try {
            byte[] encryptedUri = encryptionService.encrypt(src.getBytes());
            return Base64.encodeToString(encryptedUri, Base64.NO_WRAP);
        } catch (Exception e) {
            AppLogger.info(LOG_TAG, "error in encrypting data");
            return null;
        }
    }

    // Add new row to fta app.
    public int addFtaApp(String storeID, String ICAURI, String mimeType)
    {
        // Returns 1 when exactly one identical row already exists, 0 when none existed and a row
        // was inserted, and -1 on failure. The update writes matching rows back with their own
        // values, so it only counts them. Any count other than 1 leads to an insert, so with two
        // identical rows already present a third is added and 2 is returned.
        AppLogger.warn(LOG_TAG, "addFTAApps Started for store Id " + storeID);

        String encryptedUri = encrypt(ICAURI);
        ContentValues values = new ContentValues();

        try {
            values.put("StoreID", storeID);
            values.put("FTAAppICAUri", encryptedUri);
            values.put("FTAAppMimeType", mimeType);
        } catch (Exception e) {
            AppLogger.info(LOG_TAG, "addFTAApps Exception: " + AppLogger.stackTraceOf(e));
            return -1;
        }

        SQLiteDatabase db = getDbHelper().getWritableDatabase();

        // The update and the insert share one transaction. If either throws,
        // setTransactionSuccessful is skipped and endTransaction in finally rolls both back before
        // -1 is returned.
        db.beginTransaction();
        int updated = 0;

        try {
            updated = db.update("FTAAppsList", values,
                    "StoreID=? AND FTAAppICAUri=? AND FTAAppMimeType=?",
                    new String[]{storeID, encryptedUri, mimeType});

            if (updated != 1) {
                db.insertOrThrow("FTAAppsList", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.info(LOG_TAG, "addFTAApps Exception: " + AppLogger.stackTraceOf(e));
            return -1;
        } finally {
            db.endTransaction();
        }

        AppLogger.warn(LOG_TAG, "addFTAApps Succeeded");

        return updated;
    }

    // Get all information from fta app store.
    public String getFtaAppsJson()
    {
        String jsonString;
        String rawQuery = "SELECT * FROM FTAAppsList";

        SQLiteOpenHelper dbHelper = getDbHelper();

        // Every row is rendered through ReceiverSqliteHelper.tableToString, and try-with-resources
        // closes the cursor even if that call throws.
        try (Cursor ftaAppsCursor = dbHelper.getReadableDatabase().rawQuery(rawQuery, null)) {
            jsonString = ReceiverSqliteHelper.tableToString("FTAAppsList", ftaAppsCursor);
        }

        return jsonString;
    }

    // Update url for already existing set of fta app record
    public void encryptExistingUris(SQLiteDatabase database)
    {
        // Encrypts every value currently in the column without checking its form, so a second call
        // would encrypt values that are already encrypted.
        AppLogger.warn(LOG_TAG, "Encrypting FTA App resource ICA Uri");
        Cursor ftaAppCursor = database.query("FTAAppsList", new String[]{"FTAAppICAUri"}, null, null, null, null, null);
        // Collecting into a set means each distinct URI is encrypted once, and a single update
        // then rewrites every row that shares it. The cursor is closed before any write starts.
        Set<String> icaUris = new HashSet<>();
        try {
            if (ftaAppCursor.moveToFirst()) {
                do {
                    int icaUriIndex = ftaAppCursor.getColumnIndex("FTAAppICAUri");
                    if (icaUriIndex >= 0) {
                        icaUris.add(ftaAppCursor.getString(icaUriIndex));
                    }
                } while (ftaAppCursor.moveToNext());
            }
        } catch (Exception ex) {
            AppLogger.info(LOG_TAG, AppLogger.stackTraceOf(ex));
        } finally {
            if (ftaAppCursor != null && !ftaAppCursor.isClosed()) {
                ftaAppCursor.close();
            }
        }

        // All rewrites become permanent together when setTransactionSuccessful is reached.
        database.beginTransaction();

        for (String icaUri : icaUris) {
            String encryptedUri;
            try {
                encryptedUri = encrypt(icaUri);
            } catch (Exception ex) {
                AppLogger.info(LOG_TAG, AppLogger.stackTraceOf(ex));
                encryptedUri = icaUri;
            }

            ContentValues values = new ContentValues();
            values.put("FTAAppICAUri", encryptedUri);
            // Rows are matched on the old plain value, so three rows holding the same URI all end
            // up holding the one new encrypted value.
            database.update("FTAAppsList", values,
                    "FTAAppICAUri=?", new String[]{icaUri});
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // Get fta apps for the current store.
    public List getMimeTypesForStore(String storeID)
    {
        AppLogger.warn(LOG_TAG, "getFTAApps Started");
        List<String> mimeTypes = new ArrayList<String>();
        Cursor mimeTypeCursor = getDbHelper().getReadableDatabase().rawQuery(
                "SELECT * FROM FTAAppsList WHERE StoreID= ?",
                new String[]{storeID});

        // The count check guards the do-while, which would otherwise read from an empty cursor.
        // With no rows the list is empty, and duplicates across rows are kept.
        if (mimeTypeCursor.getCount() > 0) {
            mimeTypeCursor.moveToFirst();

            do {
                // A missing column gives index -1, and that row is skipped.
                int mimeTypeIndex = mimeTypeCursor.getColumnIndex("FTAAppMimeType");
                if (mimeTypeIndex >= 0) {
                    String mimeType = mimeTypeCursor.getString(mimeTypeIndex);
                    mimeTypes.add(mimeType);
                }
            } while (mimeTypeCursor.moveToNext());
        }

        mimeTypeCursor.close();

        return mimeTypes;
    }

    // Get ICA Uri corresponding to a MIME type
    public List getUrisForMimeType(String mimeType)
    {
        AppLogger.warn(LOG_TAG, "getFTAApps Started");
        List<String> icaUris = new ArrayList<String>();
        Cursor icaUriCursor = getDbHelper().getReadableDatabase().rawQuery(
                "SELECT * FROM FTAAppsList WHERE FTAAppMimeType= ?",
                new String[]{mimeType});

        if (icaUriCursor.getCount() > 0) {
            icaUriCursor.moveToFirst();

            do {
                int icaUriIndex = icaUriCursor.getColumnIndex("FTAAppICAUri");
                if (icaUriIndex >= 0) {
                    String icaUri = icaUriCursor.getString(icaUriIndex);
                    // Each stored value is decrypted. A value that fails to decrypt adds a null
                    // entry instead of being dropped, so the list size still equals the number of
                    // matched rows.
                    icaUris.add(decrypt(icaUri));
                }
            } while (icaUriCursor.moveToNext());
        }

        icaUriCursor.close();

        return icaUris;
    }

    // Get store Id corresponding to a MIME type
    public List getStoreIdsForMimeType(String mimeType)
    {
        AppLogger.warn(LOG_TAG, "getFTAApps Started");
        List<String> storeIds = new ArrayList<String>();
        Cursor storeCursor = getDbHelper().getReadableDatabase().rawQuery(
                "SELECT * FROM FTAAppsList WHERE FTAAppMimeType= ?",
                new String[]{mimeType});

        if (storeCursor.getCount() > 0) {
            storeCursor.moveToFirst();

            do {
                // Ids are read as stored, without decryption, one per matching row. A store with
                // several URIs for this MIME type therefore appears more than once.
                int storeIndex = storeCursor.getColumnIndex("StoreID");
                if (storeIndex >= 0) {
                    String storeId = storeCursor.getString(storeIndex);
                    storeIds.add(storeId);
                }
            } while (storeCursor.moveToNext());
        }

        storeCursor.close();

        return storeIds;
    }

    // Delete rows corresponding to a store
    public int deleteForStore(String storeID)
    {
        // Removes every row for the store through the inherited deleteRows and returns its result.
        String where = "StoreID=? ";
        String[] whereArgs = {storeID};
        return deleteRows(where, whereArgs);
    }
}
