/*
 * Writes analytics rows through two content providers: CAS event rows go to one table and event
 * hub connection settings to another, each addressed by a content URI built once when the class
 * loads. upsertEventHubInfo updates the settings row when a matching row already exists and
 * inserts a new one otherwise, while insertCasEvent appends one event row per call. Both methods
 * catch every exception from the provider and log it, so callers never see a failure.
 */
package app.analytics2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.common.uihdx.constants.Constants;
import com.pelvaro.util.LogFacade;

public final class CasContentResolver {
    private static Uri casEventPayloadUri;
    private static Uri eventHubDataUri;

static {
        // The authority and the table name are joined into one URI; these two fields are assigned
        // only here in this class.
        CasContentResolver.casEventPayloadUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/" + "CasEventPayload");
        CasContentResolver.eventHubDataUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.EventHubProvider/" + "EventHubData");
    }

    public static void upsertEventHubInfo(final String srid, final String endPoint, final String token, final String expiry, final String customerId, final String dsAuth, final Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final String LOGTAG = "CasContentResolverHDX";
        
        // Set dsAuth
        String dauth;
        // A null dsAuth is stored as an empty string, so the DsAuth column always receives a
        // string value.
        if (dsAuth == null)
            dauth = "";
        else
            dauth = dsAuth;
        
        final ContentValues array = new ContentValues();
        array.put("StoreId", srid);
        array.put("EndPoint", endPoint);
        array.put("Token", token);
        array.put("Expiry", expiry);
        array.put("customerId", customerId);
        array.put("DsAuth", dauth);
        
        try {
            String selection = "StoreId = ?";
            // The lookup always matches rows whose StoreId is "ica_srid", whatever srid was
            // passed, so the choice between update and insert depends only on that row.
            String[] selectionArgs = { "ica_srid" };
            
            Cursor cursor = resolver.query(eventHubDataUri, null, selection, selectionArgs, null, null);

            // A non-empty result means a row exists, so the values replace it and the method
            // returns before the insert below; an update count other than 1 is not logged.
            if (cursor != null && cursor.getCount() > 0) {
                final int n = resolver.update(eventHubDataUri, array, selection, selectionArgs);
                if (n == 1) {
                    LogFacade.logVerbose(LOGTAG, "update of addEventHubInfo successful");
                }
                cursor.close();
                return;
            }

            // insert returns null when the provider did not accept the row; this is only logged.
            if (resolver.insert(eventHubDataUri, array) == null) {
                LogFacade.logError(LOGTAG, "Insertion failed , Values to be inserted are : SRID " + srid + " Endpoint " + endPoint);
            }
        } catch (Exception ex) {
            LogFacade.logError(LOGTAG, ex.toString());
        }
    }
    
    static void insertCasEvent(final String srid, final ContentResolver resolver, final String timeStamp, final Constants.CasEvents event, final String payload) {
        final ContentValues array = new ContentValues();
        array.put("StoreId", srid);
        array.put("EventType", Constants.getEventName(event));
        array.put("TimeStamp", timeStamp);
        array.put("Payload", payload);
        try {
            final Uri n = resolver.insert(CasContentResolver.casEventPayloadUri, array);
            
            // n is null when the provider rejected the row, and it is then printed as "null".
            LogFacade.logVerbose("CasContentResolverHDX", "Insertion to " + n + ", Values: SRID Id: " + srid + ", EventType : " + Constants.getEventName(event) + ", TimeStamp : " + timeStamp + ", Payload : " + payload);
        }
        catch (Exception ex) {
            LogFacade.logError("CasContentResolverHDX", ex.toString());
        }
    }
}
