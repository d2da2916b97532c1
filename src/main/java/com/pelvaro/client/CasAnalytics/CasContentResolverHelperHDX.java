/*
 * Writes analytics rows through a content provider: insertCasEvent adds one event row to the CAS
 * event payload table, and addEventHubInfo stores the event hub endpoint, token, expiry, customer
 * id and dsAuth in a separate provider table. Both methods catch every exception and only log it,
 * so callers get no sign of failure. A null Uri from an insert is logged as an error as well.
 */
package com.pelvaro.client.CasAnalytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.client.Constants;
import com.pelvaro.util.Log;

public final class CasContentResolverHelperHDX {

    private static final String TAG = "CasContentResolverHDX";
    /* Uri of the CAS event payload table */
    private static Uri sContentUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/CasEventPayload");

    /**
     * Each event becomes one row of store id, event type name, timestamp and payload. The method
     * returns normally whether or not the provider accepted the row.
     */
    static void insertCasEvent(String srid, ContentResolver contentResolver, String timestamp, Constants.CasEvents eventName, String payloadData) {
        ContentValues values = new ContentValues();
        values.put("StoreId", srid);
        // The column holds the dotted event name from Constants.eventName; for example
        // SESSION_LAUNCH is stored as Session.Launch.
        values.put("EventType", Constants.eventName(eventName));
        values.put("TimeStamp", timestamp);
        values.put("Payload", payloadData);
        try {
            Uri uri = contentResolver.insert(sContentUri, values);
            if( uri == null)
                Log.e("CasContentResolverHDX", "Insertion failed, Values to be inserted : SRID Id " + srid + ", EventType : " + Constants.eventName(eventName) + ", TimeStamp : " + timestamp + ", Payload : " + payloadData);
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    private static Uri sEventHUbContentUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.EventHubProvider/EventHubData");
    /**
     * Works as an upsert keyed on StoreId: when the query finds any row, those rows are updated
     * with the new values, otherwise a new row is inserted.
     */
    public static void addEventHubInfo(String srid, String casEndPoint, String casToken, String casTokenExpiry, String customerId, String dsAuth,  Context context) {

        ContentResolver contentResolver = context.getContentResolver();
        if(dsAuth == null)
            dsAuth = "";
        ContentValues values = new ContentValues();
        values.put("StoreId", srid);
        values.put("EndPoint", casEndPoint);
        values.put("Token", casToken);
        values.put("Expiry", casTokenExpiry);
        values.put("customerId", customerId);
        values.put("DsAuth", dsAuth);

        try {
            String selection = "StoreId = ?";
            // The query and the update match the fixed store id ica_srid rather than the srid
            // argument, while an inserted row carries srid in its StoreId column.
            String[] selectionArgs = {"ica_srid"};
            Cursor cursor = contentResolver.query(sEventHUbContentUri,null,selection,selectionArgs, null, null);
            if(cursor != null  && cursor.getCount() > 0) {
                // Only an update count of exactly 1 is logged; zero or several matched rows pass
                // without a log line.
                int status = contentResolver.update(sEventHUbContentUri, values, selection, new String[]{"ica_srid"});
                if ( status == 1)
                    Log.d(TAG, "update of addEventHubInfo successful");
                cursor.close();
            }
            else {
                Uri uri = contentResolver.insert(sEventHUbContentUri, values);
                if (uri == null)
                    Log.e(TAG, "Insertion failed , Values to be inserted are : SRID " + srid + " Endpoint " + casEndPoint);
            }
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }

    }
}
