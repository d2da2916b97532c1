/*
 * Stores event hub settings for each store in the EventHubData SQLite table: an endpoint, a token,
 * an expiry, a customer id and a DsAuth value, keyed by StoreId. Writes go through
 * upsertEventHubData, which encrypts values with encryptValue. Reads go through decryptValue and
 * return Hashtables whose keys differ from the column names. The static encryptedFields map
 * decides which columns are encrypted with the EncryptionService given at construction.
 * reencryptEventHubData depends on emptying that map for a while so that reads return the stored
 * text unchanged.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.client.Receiver.repository.keystore.EncryptionHelper;
import com.pelvaro.client.Receiver.repository.keystore.EncryptionService;
import com.pelvaro.client.Receiver.ui.activities.StringDecoder;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class EventHubDataTable extends BaseTableHelper {
    /**
     * EncryptionService handed to EncryptionHelper whenever a column marked true in
     * encryptedFields is encrypted or decrypted.
     */
    private EncryptionService keyStore;

    /**
     * Maps each column name to whether it is encrypted. A column absent from the map counts as
     * unencrypted. The map is static, so a change to it, such as the one reencryptEventHubData
     * makes, affects every instance.
     */
    private static final Map encryptedFields = new HashMap();

    static {
        // StoreId stays plain text, so the UPPER(StoreId) matches in updates and deletes and the
        // exact match in getEventHubData compare it directly.
        encryptedFields.put("StoreId", false);
        encryptedFields.put("EndPoint", true);
        encryptedFields.put("Token", true);
        encryptedFields.put("Expiry", true);
        encryptedFields.put("customerId", true);
        encryptedFields.put("DsAuth", true);
    }

    public EventHubDataTable(SQLiteOpenHelper dbHelper, EncryptionService keyStore) {
        super(dbHelper, "EventHubData");
        this.keyStore = keyStore;
    }

    /**
     * Updates the row whose StoreId matches case-insensitively, or else inserts one, inside a
     * single transaction. It returns true only when that transaction is marked successful. A null
     * or empty storeId returns false before any transaction begins.
     */
    private boolean upsertEventHubData(final SQLiteDatabase db, final String storeId, final String eventHubUrl,
            final String eventHubToken, final String expiry, final String customerId, final String dsAuth) {
        boolean isSuccess = false;
        if (storeId == null || storeId.isEmpty()) {
            return isSuccess;
        }
        db.beginTransaction();

        // A null dsAuth is stored as an empty string, which encryptValue leaves unencrypted.
        String dsAuthValue = (dsAuth == null) ? "" : dsAuth;

        try {
            ContentValues values = new ContentValues();
            values.put("StoreId", storeId);
            values.put("EndPoint", encryptValue("EndPoint", eventHubUrl));
            values.put("Token", encryptValue("Token", eventHubToken));
            values.put("Expiry", encryptValue("Expiry", expiry));
            values.put("customerId", encryptValue("customerId", customerId));
            values.put("DsAuth", encryptValue("DsAuth", dsAuthValue));

            // Both sides are upper-cased, so an id of "Store1" updates a row saved as "STORE1".
            int rowsAffected = db.update("EventHubData", values,
                    "UPPER(StoreId)=?", new String[]{storeId.toUpperCase()});
            // Any count other than one, such as zero for a new store, leads to an insert.
            // insertOrThrow makes a failed insert reach the catch instead of returning -1.
            if (rowsAffected == 1) {
                db.setTransactionSuccessful();
            } else {
                db.insertOrThrow("EventHubData", null, values);
                db.setTransactionSuccessful();
            }
            isSuccess = true;
        } catch (Exception e) {
            // After any failure the transaction is never marked successful, so endTransaction
            // rolls back the update or insert and false is returned.
            AppLogger.info("CasTicketTable", "addEventHubData Exception: " + AppLogger.stackTraceOf(e));
        } finally {
            db.endTransaction();
        }
        if (isSuccess) {
            AppLogger.warn("CasTicketTable", "addEventHubData Succeeded");
        }

        return isSuccess;
    }

    /**
     * Returns the stored value unchanged unless the column is marked encrypted and the value is
     * non-empty. Decryption errors propagate to the caller's catch.
     */
    private String decryptValue(String columnName, String value) throws GeneralSecurityException {
        String returnValue = value;
        if (isEncryptedField(columnName) && value != null && !value.isEmpty()) {
            returnValue = EncryptionHelper.decrypt(keyStore, value);
        }
        return returnValue;
    }

    /**
     * Mirrors decryptValue: encryptValue("StoreId", "abc") returns "abc", while a non-empty Token
     * goes through EncryptionHelper.encrypt. Null and empty values are kept as they are.
     */
    private String encryptValue(String columnName, String value) {
        String returnValue = value;
        if (isEncryptedField(columnName) && value != null && !value.isEmpty()) {
            returnValue = EncryptionHelper.encrypt(keyStore, value);
        }
        return returnValue;
    }

    /**
     * Deletes every row in one transaction. A failure is logged and rolled back, and the caller
     * gets no signal of it.
     */
    private void removeAllEventHubData(SQLiteDatabase db) {
        AppLogger.warn("CasTicketTable", "removeAllEventHubData Started");

        db.beginTransaction();
        try {
            db.delete("EventHubData", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.info("CasTicketTable", "RemoveEventHubData Exception: " + AppLogger.stackTraceOf(e));
        } finally {
            db.endTransaction();
        }
    }

    private boolean isEncryptedField(String column) {
        Map columnMap = EventHubDataTable.encryptedFields;
        // Unknown columns read as not encrypted, and so does every column while the map is empty.
        return (columnMap.get(column) == null) ? false : ((Boolean) columnMap.get(column));
    }

    public boolean addEventHubData(String eventHubStoreId, String eventHubUrl, String eventHubToken,
            String eventHubTokenExpiry, String eventHubCustomerId, String eventHubDsAuth) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        return upsertEventHubData(db, eventHubStoreId, eventHubUrl, eventHubToken, eventHubTokenExpiry, eventHubCustomerId, eventHubDsAuth);
    }

    /**
     * Empties encryptedFields so that getAllEventHubData passes the stored text through
     * decryptValue unchanged. It then deletes all rows, restores the map, and writes each returned
     * record back through upsertEventHubData, which runs it through encryptValue. The order
     * matters: restoring the map before the read would decrypt the values, and restoring it after
     * the writes would store them as read.
     */
    public void reencryptEventHubData(SQLiteDatabase db) {
        Map storedEncryptedMap = new HashMap(encryptedFields);
        encryptedFields.clear();
        List<Hashtable> eventHubDataList = getAllEventHubData(db);
        removeAllEventHubData(db);

        encryptedFields.putAll(storedEncryptedMap);
        for (Hashtable eventHubDataEntry : eventHubDataList) {
            // The keys read here must match those getAllEventHubData puts. A missing key would
            // make toString throw NullPointerException.
            upsertEventHubData(db, eventHubDataEntry.get("StoreId").toString(),
                    eventHubDataEntry.get("EventHubUrl").toString(),
                    eventHubDataEntry.get("EventHubToken").toString(),
                    eventHubDataEntry.get("expiry").toString(),
                    eventHubDataEntry.get("EventHubCustomerId").toString(),
                    eventHubDataEntry.get("dsAuth").toString());
        }
    }

    /**
     * Runs SELECT * and builds one Hashtable from the row the cursor moves to first. Its decrypted
     * values sit under the keys StoreId, EventHubUrl, EventHubToken, expiry, EventHubCustomerId
     * and dsAuth. An empty table or a missing column gives an empty list.
     */
    public List getAllEventHubData(SQLiteDatabase db) {
        List allEventHubDataList = new ArrayList(); // list of EventHub store entries to be returned
        String sql = String.format("SELECT * FROM %s", "EventHubData");
        Cursor cursor = db.rawQuery(sql, null);

        try {
            // The early returns still pass through finally, which closes the cursor.
            if (!cursor.moveToFirst()) {
                return allEventHubDataList;
            }
            int eventHubUrlIndex = cursor.getColumnIndex("EndPoint");
            if (eventHubUrlIndex == -1) {
                return allEventHubDataList;
            }
            int eventHubTokenIndex = cursor.getColumnIndex("Token");
            if (eventHubTokenIndex == -1) {
                return allEventHubDataList;
            }
            int eventHubTokenExpiryIndex = cursor.getColumnIndex("Expiry");
            if (eventHubTokenExpiryIndex == -1) {
                return allEventHubDataList;
            }
            int eventHubCustomerIdIndex = cursor.getColumnIndex("customerId");
            if (eventHubCustomerIdIndex == -1) {
                return allEventHubDataList;
            }
            int eventHubDsAuthIndex = cursor.getColumnIndex("DsAuth");
            if (eventHubDsAuthIndex == -1) {
                return allEventHubDataList;
            }
            int eventHubStoreId = cursor.getColumnIndex("StoreId");
            if (eventHubStoreId == -1) {
                return allEventHubDataList;
            } else {
                // Creating a list of attributes with their values to store them as key-value pairs in hash table
                String eventHubStoreIdValue = decryptValue("StoreId", cursor.getString(eventHubStoreId));
                String eventHubUrlValue = decryptValue("EndPoint", cursor.getString(eventHubUrlIndex));
                String eventHubTokenValue = decryptValue("Token", cursor.getString(eventHubTokenIndex));
                String eventHubTokenExpiryValue = decryptValue("Expiry", cursor.getString(eventHubTokenExpiryIndex));
                String eventHubCustomerIdValue = decryptValue("customerId", cursor.getString(eventHubCustomerIdIndex));
                String eventHubDsAuthValue = decryptValue("DsAuth", cursor.getString(eventHubDsAuthIndex));
                // Hashtable rejects null values, so a null column value makes put throw. The
                // generic catch logs it, and the list is returned without this record.
                Hashtable eventHubStoreRecord = new Hashtable();
                eventHubStoreRecord.put("StoreId", eventHubStoreIdValue);
                eventHubStoreRecord.put("EventHubCustomerId", eventHubCustomerIdValue);
                eventHubStoreRecord.put("EventHubToken", eventHubTokenValue);
                eventHubStoreRecord.put("EventHubUrl", eventHubUrlValue);
                eventHubStoreRecord.put("expiry", eventHubTokenExpiryValue);
                eventHubStoreRecord.put("dsAuth", eventHubDsAuthValue);
                allEventHubDataList.add(eventHubStoreRecord);
            }

        } catch (GeneralSecurityException e) {
            // A decryption failure is logged, and the list built so far, here still empty, is
            // returned.
            AppLogger.info("CasTicketTable", "getEventHubData Security Exception: " + AppLogger.stackTraceOf(e));
        } catch (Exception e) {
            AppLogger.info("CasTicketTable", "getEventHubData Exception: " + AppLogger.stackTraceOf(e));
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return allEventHubDataList;
    }

    /**
     * Looks up one store by an exact StoreId match and returns its values under EventHubUrl,
     * EventHubToken, expiry, EventHubCustomerId and dsAuth, with no StoreId key. A null or empty
     * id, no matching row or a missing column gives an empty table.
     */
    public Hashtable getEventHubData(String storeUrl) {
        Hashtable eventHubAttributesStore = new Hashtable<>();
        if (storeUrl == null || storeUrl.isEmpty()) {
            return eventHubAttributesStore;
        }
        String selection = "StoreId= ?";
        // Builds "SELECT * FROM EventHubData WHERE StoreId= ?" with the id bound as an argument.
        // Unlike the update and delete, this comparison is case-sensitive.
        String sql = String.format("SELECT * FROM %s", "EventHubData" + " WHERE " +
                selection);
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{storeUrl});

        // For ids that AndroidUtil.isIcaSridKey accepts, columns are read as stored rather than
        // through decryptValue, and only the token is passed through StringDecoder.decode.
        boolean isIcaSrid = AndroidUtil.isIcaSridKey(storeUrl);
        StringDecoder decoder = new StringDecoder();

        try {
            if (cursor.moveToFirst()) {
                // Attempt to index into columns to see if the cursor is invalid
                int eventHubUrlIndex = cursor.getColumnIndex("EndPoint");
                if (eventHubUrlIndex == -1) {
                    return eventHubAttributesStore;
                }
                int eventHubTokenIndex = cursor.getColumnIndex("Token");
                if (eventHubTokenIndex == -1) {
                    return eventHubAttributesStore;
                }
                int eventHubExpiryIndex = cursor.getColumnIndex("Expiry");
                if (eventHubExpiryIndex == -1) {
                    return eventHubAttributesStore;
                }
                int eventHubCustomerIdIndex = cursor.getColumnIndex("customerId");
                if (eventHubCustomerIdIndex == -1) {
                    return eventHubAttributesStore;
                }
                int eventHubDsAuthIndex = cursor.getColumnIndex("DsAuth");
                if (eventHubDsAuthIndex == -1) {
                    return eventHubAttributesStore;
                }
                //Extract and decrypt values in the columns of the cursor
                String eventHubUrlValue = isIcaSrid ? cursor.getString(eventHubUrlIndex) : decryptValue("EndPoint", cursor.getString(eventHubUrlIndex));
                String eventHubTokenValue = isIcaSrid ? decoder.decode(cursor.getString(eventHubTokenIndex)) : decryptValue("Token", cursor.getString(eventHubTokenIndex));
                String eventHubExpiryValue = isIcaSrid ? cursor.getString(eventHubExpiryIndex) : decryptValue("Expiry", cursor.getString(eventHubExpiryIndex));
                String eventHubCustomerIdValue = isIcaSrid ? cursor.getString(eventHubCustomerIdIndex) : decryptValue("customerId", cursor.getString(eventHubCustomerIdIndex));
                String eventHubDsAuthValue = isIcaSrid ? cursor.getString(eventHubDsAuthIndex) : decryptValue("DsAuth", cursor.getString(eventHubDsAuthIndex));
                eventHubAttributesStore.put("EventHubCustomerId", eventHubCustomerIdValue);
                eventHubAttributesStore.put("EventHubToken", eventHubTokenValue);
                eventHubAttributesStore.put("EventHubUrl", eventHubUrlValue);
                eventHubAttributesStore.put("expiry", eventHubExpiryValue);
                eventHubAttributesStore.put("dsAuth", eventHubDsAuthValue);
            }
        } catch (GeneralSecurityException e) {
            AppLogger.info("CasTicketTable", "getEventHubData Security Exception: " + AppLogger.stackTraceOf(e));
        } catch (Exception e) {
            AppLogger.info("CasTicketTable", "getEventHubData Exception: " + AppLogger.stackTraceOf(e));
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return eventHubAttributesStore;
    }


    /**
     * A null or empty id logs a warning and returns 1 without deleting anything. Otherwise rows
     * matching case-insensitively are removed through deleteRows, and its result is returned.
     */
    public int deleteEventHubData(String eventHubStoreId) {
        if (eventHubStoreId == null || eventHubStoreId.isEmpty()) {
            AppLogger.warn("CasTicketTable",  "deleteTableRow Unable to remove the store, can't find it.");
            return 1;
        }
        return deleteRows("UPPER(StoreId)=?", new String[]{eventHubStoreId.toUpperCase()});
    }
}
