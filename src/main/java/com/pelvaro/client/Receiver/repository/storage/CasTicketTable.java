/*
 * Stores one event hub record per store in a SQLite table and reads it back as a Hashtable. Writes
 * and deletes each run inside a transaction taken from the supplied open helper, and they match
 * the store id case-insensitively by comparing upper-cased values; the read matches the id as
 * given. CREATE_CAS_TICKET_TABLE defines the schema. The public column names double as
 * ContentValues keys, while the private EVENT_HUB constants are the keys of the returned
 * Hashtable.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Hashtable;

/**
 *  This is the class that provides interfaces for read/write EventHub(CAS) data.
 */
public class CasTicketTable implements ICasTicketTable
{
    private static final String TAG = "CasTicketTable";

    private static final String CAS_TICKET_TABLE = "EventHubData";

    /**
     * Keys of the Hashtable returned by getEventHubData; these are distinct from the column names
     * below.
     */
    private static final String EVENT_HUB_CUSTOMERID = "EventHubCustomerId";
    private static final String EVENT_HUB_TOKEN = "EventHubToken";
    private static final String EVENT_HUB_URL = "EventHubUrl";
    private static final String EVENT_HUB_EXPIRY = "expiry";
    private static final String EVENT_HUB_DSAUTH = "dsAuth";

    /**
     * Column names of the table, also used as ContentValues keys and for cursor column lookups.
     */
    public static final String STORE_ID = "StoreId";
    public static final String ENDPOINT = "EndPoint";
    public static final String TOKEN = "Token";
    public static final String EXPIRY = "Expiry";
    public static final String CUSTOMERID = "customerId";
    public static final String DSAUTH = "DsAuth";


    private SQLiteOpenHelper mSQLiteOpenHelper;

    // Stores event hub data into local cache.
    private static Hashtable eventHubInfo;

    /**
     * Every column is declared STRING and there is no key or unique constraint, so one row per
     * store is kept only by addEventHubData updating before it inserts.
     */
    static final String CREATE_CAS_TICKET_TABLE =
            "CREATE TABLE IF NOT EXISTS " + CAS_TICKET_TABLE + "("
                    + STORE_ID + " STRING," + ENDPOINT + " STRING," + TOKEN + " STRING,"
                    + EXPIRY + " STRING," + CUSTOMERID + " STRING," + DSAUTH + " STRING)";

    public CasTicketTable(SQLiteOpenHelper sqLiteOpenHelper)
    {
        mSQLiteOpenHelper = sqLiteOpenHelper;
    }

    /**
     * This method will save the event hub data into local repository.
     * @param storeId
     * @param endPoint
     * @param token
     * @param expiry
     * @param customerId
     * @param dsAuth
    */
    @Override
    public boolean addEventHubData(@NonNull final String storeId, @NonNull final String endPoint,
                                    @NonNull final String token, @NonNull final String expiry,
                                    @NonNull final String customerId, String dsAuth)
    {
        boolean isSuccess = false;
        // A null or empty store id writes nothing and returns false.
        if(storeId != null && !storeId.isEmpty()){
            SQLiteDatabase database = mSQLiteOpenHelper.getWritableDatabase();
            database.beginTransaction();
            try {

                // A null dsAuth is stored as an empty string, which keeps that column non-null
                // when getEventHubData puts it into a Hashtable.
                if(dsAuth == null)
                    dsAuth = "";
                
                ContentValues contentValues = new ContentValues();
                contentValues.put(STORE_ID, storeId);
                contentValues.put(ENDPOINT, endPoint);
                contentValues.put(TOKEN, token);
                contentValues.put(EXPIRY,expiry);
                contentValues.put(CUSTOMERID,customerId);
                contentValues.put(DSAUTH,dsAuth);
                
                // Update first, matching ids case-insensitively; for example, storeId store1 also
                // updates a row saved as STORE1.
                int rows = database.update(CAS_TICKET_TABLE, contentValues, "UPPER(" + STORE_ID + ")=?", new String[] { storeId.toUpperCase() });
                // Exactly one updated row commits as is; any other count, including zero for a new
                // store, falls through to an insert of the same values.
                if (rows == 1)
                {
                   database.setTransactionSuccessful();
                }
                else
                {
                    database.insertOrThrow(CAS_TICKET_TABLE, null, contentValues);
                    database.setTransactionSuccessful();
                }
            }
            catch (Exception e)
            {
            	Log.i(TAG, "addEventHubData Exception: " + e.getStackTrace().toString());
                // Returning from the catch still runs the finally, which ends the transaction
                // without a commit, so the update or insert is rolled back.
                return false;
            }
            finally
            {
                database.endTransaction();
            }
            Log.i(TAG, "addEventHubData Succeeded");
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * This method removes the event hub data for a store from local repository.
     * @param storeId
     * @return  returns the result of removing the event hub data for the store.
     */
    @Override 
    public int removeEventHubData(@NonNull final String storeId)
    {
        int deleteResult = 0;
        // A null or empty id skips the delete and leaves deleteResult at 0.
        if(storeId != null && !storeId.isEmpty()){
            Log.i(TAG, "RemoveEventHubData based on storeId Started");
            SQLiteDatabase database = mSQLiteOpenHelper.getWritableDatabase();
            
            database.beginTransaction();
            try
            {
                deleteResult = database.delete(CAS_TICKET_TABLE, "UPPER(" + STORE_ID + ")=?", new String[] { storeId.toUpperCase() });

                database.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.i(TAG, "RemoveEventHubData Exception: " + e.getStackTrace().toString());
                // -1 signals a failed delete; the finally still ends the transaction uncommitted.
                return -1;
            }
            finally
            {
                database.endTransaction();
            }
        }
        // The deleted row count is turned into a status: 0 when at least one row was removed, and
        // 1 when nothing matched or the id was null or empty. For example, deleting two rows
        // returns 0.
        if(deleteResult == 0)
        {
            Log.i(TAG, "RemoveEventHubData Unable to remove the entry based on storeId, can't find it.");
            deleteResult = 1;
        } else {
            Log.i(TAG, "RemoveEventHubData based on storeId Succeeded.");
            deleteResult = 0;
        }
        return deleteResult; 
    }

    /**
     * This method removes all the event hub data from the repository.
     *
     */
    @Override
    public void removeAllEventHubData()
    {
        Log.i(TAG, "removeAllEventHubData Started");
        SQLiteDatabase database = mSQLiteOpenHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            // A null where clause deletes every row of the table.
            database.delete(CAS_TICKET_TABLE, null, null);

            database.setTransactionSuccessful();

        } catch (Exception e) {
            // Failures are only logged, and the caller gets no signal.
            Log.i(TAG, "RemoveEventHubData Exception: " + e.getStackTrace().toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 
     * @param storeId
     * @return  returns the event hub data(customer id, token, url, expiry, ds auth) of the store.
     */
    @Override
    public Hashtable getEventHubData(@NonNull final String storeId)
    {
        // The static cache is replaced by a fresh table on each call, so a reference returned
        // earlier is not updated by later calls.
        eventHubInfo = new Hashtable();
        if(storeId != null && !storeId.isEmpty()){
            // Matches StoreId exactly as given, with no upper-casing.
            String SELECT_QUERY = String.format("SELECT * FROM %s",
                    CAS_TICKET_TABLE + " WHERE " + STORE_ID + "= ?");

            SQLiteDatabase database = mSQLiteOpenHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(SELECT_QUERY, new String[] { storeId });
            try
            {
                // Only the first matching row is read; with no match, the returned Hashtable stays
                // empty.
                if (cursor.moveToFirst())
                {
                    String endPoint = cursor.getString(cursor.getColumnIndex(ENDPOINT));
                    String token = cursor.getString(cursor.getColumnIndex(TOKEN));
                    String expiry = cursor.getString(cursor.getColumnIndex(EXPIRY));
                    String customerId = cursor.getString(cursor.getColumnIndex(CUSTOMERID));
                    String dsAuth = cursor.getString(cursor.getColumnIndex(DSAUTH));

                    // Hashtable rejects null values, so a null column throws here, and the catch
                    // leaves only the entries put before it.
                    eventHubInfo.put(EVENT_HUB_CUSTOMERID, customerId);
                    eventHubInfo.put(EVENT_HUB_TOKEN, token);
                    eventHubInfo.put(EVENT_HUB_URL, endPoint);
                    eventHubInfo.put(EVENT_HUB_EXPIRY, expiry);
                    eventHubInfo.put(EVENT_HUB_DSAUTH, dsAuth);
                }
            }
            catch (Exception e)
            {
                Log.i(TAG, "getEventHubData Exception: " + e.getStackTrace().toString());
            }
            finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
        }
        return eventHubInfo;
    }
}
