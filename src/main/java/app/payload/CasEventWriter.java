/*
 * Stores one analytics event as a row through a content provider URI: the store id, the event name
 * looked up from the enum, the timestamp and the payload string. A null Uri from the insert and
 * any thrown exception are both only logged, so callers get no signal that the write failed.
 */
package app.payload;

import android.content.ContentValues;
import android.net.Uri;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.common.uihdx.constants.Constants;

public class CasEventWriter {

    /**
     * Parsed once and shared by every writer; the path segment selects the event payload table of
     * the provider.
     */
    private static Uri providerUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/CasEventPayload");


    public void insertEvent(String storeId,String timeStamp, Constants.CasEvents casEvent, String payload){
        ContentValues values = new ContentValues();
        values.put("StoreId", storeId);
        values.put("EventType", Constants.getEventName(casEvent));
        values.put("TimeStamp", timeStamp);
        values.put("Payload", payload);
        // Using a Provider
        try {
            Uri uri = CitrixApplication.getInstance().getContext().getContentResolver().insert(providerUri, values);
            // A null Uri is the content resolver's signal that the provider did not insert the
            // row; all four values are logged so the lost event can be seen.
            if(uri == null) {
                AppLogger.info("ContentResolverHelper", "Insertion failed, Values to be inserted : Store Id " + storeId + ", EventType : " + Constants.getEventName(casEvent) + ", TimeStamp : " + timeStamp + ", Payload : " + payload);
            }
        } catch (Exception e) {
            AppLogger.info("ContentResolverHelper", e.toString());
        }
    }
}
